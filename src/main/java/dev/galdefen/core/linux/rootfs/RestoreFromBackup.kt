/*
 * Restores the rootfs from a gzip-compressed tar backup by unpacking it into a scratch directory
 * under the app's files directory, then putting that directory in place of the one getRootfsDir
 * returns. The archive is streamed once through buffered, gzip and tar readers. Directories,
 * symbolic links, hard links and regular files are written, and other entry kinds are skipped. Any
 * thrown error ends the work and comes back as a failed Result, and the scratch directory is left
 * as it was.
 */
package dev.galdefen.core.linux.rootfs

import android.system.Os
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

internal suspend fun RootfsManager.restoreRootfs(backupFile: File): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        if (!backupFile.exists()) return@withContext Result.failure(IllegalStateException("Backup file not found: ${backupFile.name}"))
        val tempRestoreDir = File(context.filesDir, "rootfs-restore-tmp")
        // Leftovers from an earlier run are removed so they cannot mix into this restore.
        if (tempRestoreDir.exists()) tempRestoreDir.deleteRecursively()
        tempRestoreDir.mkdirs()
        
        val rootCanonical = tempRestoreDir.canonicalPath
        BufferedInputStream(FileInputStream(backupFile), 65536).use { bis ->
            GzipCompressorInputStream(bis).use { gzis ->
                TarArchiveInputStream(gzis).use { tarIn ->
                    var entry: TarArchiveEntry? = null
                    val buffer = ByteArray(32 * 1024)
                    while (tarIn.nextEntry.also { entry = it } != null) {
                        val e = entry!!
                        // For example, "./etc/hosts" becomes "etc/hosts", and a bare "./" or "/"
                        // becomes empty and is skipped.
                        val cleanName = e.name.removePrefix("./").trimStart('/')
                        if (cleanName.isEmpty()) continue
                        val outFile = File(tempRestoreDir, cleanName)
                        // The parent's canonical path resolves ".." and any symlinks already
                        // written, so an entry named "../x" resolves to the files directory itself
                        // and fails the check below.
                        val canonicalOut = outFile.parentFile?.canonicalPath ?: rootCanonical
                        // Skip entries that would land outside the restore directory
                        if (canonicalOut != rootCanonical && !canonicalOut.startsWith(rootCanonical + File.separator)) continue
                        
                        if (e.isDirectory) {
                            outFile.mkdirs()
                            // Masking with 0b111111111 keeps only the nine rwx permission bits and
                            // drops setuid, setgid and sticky.
                            safeChmod(outFile, e.mode and 0b111111111)
                        } else if (e.isSymbolicLink) {
                            outFile.parentFile?.mkdirs()
                            removeIfExistsOrSymlink(outFile)
                            try { Os.symlink(e.linkName, outFile.absolutePath) } catch (_: Throwable) {}
                        } else if (e.isLink) {
                            // A hard link carries no data: it gets a copy of the file it names,
                            // which the archive holds earlier and inside the restore directory.
                            val target = File(tempRestoreDir, e.linkName.removePrefix("./").trimStart('/'))
                            // A hard link whose target resolves outside the scratch directory is
                            // silently skipped. A missing target makes copyTo throw, which turns
                            // the whole restore into a failure.
                            if (target.canonicalPath.startsWith(rootCanonical + File.separator)) {
                                removeIfExistsOrSymlink(outFile)
                                target.copyTo(outFile, overwrite = true)
                            }
                        } else if (e.isFile) {
                            outFile.parentFile?.mkdirs()
                            removeIfExistsOrSymlink(outFile)
                            FileOutputStream(outFile).use { fos ->
                                var read: Int
                                // The tar stream reports end of data at the end of the current
                                // entry, so this copies only this entry's bytes.
                                while (tarIn.read(buffer).also { read = it } > 0) {
                                    fos.write(buffer, 0, read)
                                }
                            }
                            safeChmod(outFile, e.mode and 0b111111111)
                        }
                    }
                }
            }
        }
        if (getRootfsDir().exists()) getRootfsDir().deleteRecursively()
        // If renameTo fails, the tree is copied over instead, and the scratch directory is deleted
        // afterwards.
        if (!tempRestoreDir.renameTo(getRootfsDir())) {
            tempRestoreDir.copyRecursively(getRootfsDir(), overwrite = true)
            tempRestoreDir.deleteRecursively()
        }
        
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
