/*
 * Maps Linux-style absolute paths to host files under a rootfs directory, or under a shared
 * directory for /storage/shared, and lists, creates, deletes, copies, moves and previews entries
 * there. Every operation resolves its paths through resolveGuestPath, which normalizes the text,
 * picks the base directory and rejects any result whose canonical path leaves that base. The
 * suspend operations run on Dispatchers.IO and catch every exception, including that
 * SecurityException, into a failed Result. Names for new entries pass through sanitizeFileName
 * before they are joined to the parent path.
 */
package dev.galdefen.core.linux.files

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileInputStream
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.io.path.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * File operations rooted at the rootfs directory.
 * Paths are expressed as Linux absolute paths (e.g. `/root`, `/usr/bin`) and
 * mapped into the rootfs, except `/storage/shared` and the paths under it, which
 * map into the shared directory that PRoot binds there. Every path is
 * canonicalized and verified to stay within the directory it maps into.
 */
class LinuxFileManager(private val rootfsDir: File, private val sharedDir: File) {

    /** Map a Linux absolute guest path to a host File, enforcing the rootfs (or shared) boundary. */
    fun resolveGuestPath(guestPath: String): File {
        val normalized = normalizeGuestPath(guestPath)
        // The trailing-slash test keeps a sibling such as "/storage/sharedX" in the rootfs, mapped
        // to "storage/sharedX".
        val inShared = normalized == "/storage/shared" || normalized.startsWith("/storage/shared/")
        val base = if (inShared) sharedDir else rootfsDir
        // For example "/storage/shared/docs" becomes "docs" under sharedDir, while "/usr/bin"
        // becomes "usr/bin" under rootfsDir.
        val rel = (if (inShared) normalized.removePrefix("/storage/shared") else normalized).trimStart('/')
        // An empty remainder, from "/" or "/storage/shared", means the base directory itself.
        val candidate = if (rel.isEmpty()) base else File(base, rel)
        // Normalization has already removed "..", so this canonical comparison mainly catches
        // symlinks inside the base that resolve outside it.
        val rootCanon = base.canonicalPath
        val candCanon = candidate.canonicalPath
        // Appending the separator stops a sibling like "rootfs2" from passing as being inside
        // "rootfs". The returned File is the uncanonicalized candidate.
        if (candCanon != rootCanon &&
            !candCanon.startsWith(rootCanon + File.separator)
        ) {
            throw SecurityException("Path escapes rootfs boundary: $guestPath")
        }
        return candidate
    }

    /** Normalize a guest path: resolve '.', '..', dedupe slashes, ensure leading '/'. */
    fun normalizeGuestPath(guestPath: String): String {
        val parts = ArrayList<String>()
        // For example "//usr/./lib/../bin/" gives "/usr/bin". A ".." at the top is dropped, so
        // "/../etc" gives "/etc".
        guestPath.split('/').forEach { seg ->
            when (seg) {
                "", "." -> { /* skip */ }
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex)
                else -> parts.add(seg)
            }
        }
        // An empty or all-slash input yields "/".
        return "/" + parts.joinToString("/")
    }

    /** List children of a guest directory. */
    suspend fun listDirectory(guestPath: String): Result<List<LinuxFileEntry>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val normPath = normalizeGuestPath(guestPath)
                val dir = resolveGuestPath(normPath)
                if (!dir.exists() || !dir.isDirectory) {
                    throw IllegalArgumentException("Not a directory: $normPath")
                }
                // listFiles returns null on an I/O error, which becomes an empty listing.
                val children = dir.listFiles()?.toList().orEmpty()
                children.map { file ->
                    val stat = runCatching { Os.lstat(file.absolutePath) }.getOrNull()
                    // lstat does not follow links, so a symlink is reported as a link. If lstat
                    // fails, the entry counts as neither a link nor stat-executable.
                    val isLink = stat != null && OsConstants.S_ISLNK(stat.st_mode)
                    val linkTarget = if (isLink) {
                        runCatching { Os.readlink(file.absolutePath) }.getOrNull()
                    } else null
                    // Directories sort first, then names compare case-insensitively.
                    LinuxFileEntry(
                        name = file.name,
                        guestPath = if (normPath == "/") "/${file.name}" else "$normPath/${file.name}",
                        hostPath = file.absolutePath,
                        isDirectory = file.isDirectory,
                        isSymlink = isLink,
                        linkTarget = linkTarget,
                        sizeBytes = if (file.isDirectory) 0L else file.length(),
                        lastModified = file.lastModified(),
                        // 0x49 = owner, group and other execute bits
                        isExecutable = !file.isDirectory && (file.canExecute() ||
                            (stat != null && (stat.st_mode and 0x49) != 0)),
                    )
                }.sortedWith(
                    compareByDescending<LinuxFileEntry> { it.isDirectory }
                        .thenBy { it.name.lowercase() }
                )
            }
        }

    suspend fun createDirectory(parentGuestPath: String, name: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val safeName = sanitizeFileName(name)
                val target = resolveGuestPath("${normalizeGuestPath(parentGuestPath)}/$safeName")
                // mkdirs also creates missing parents. It returns false for a directory that
                // already exists, so that case still counts as success.
                if (!target.mkdirs() && !target.isDirectory) {
                    throw IllegalStateException("Could not create directory $safeName")
                }
            }
        }

    suspend fun createFile(parentGuestPath: String, name: String, content: String = ""): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val safeName = sanitizeFileName(name)
                val target = resolveGuestPath("${normalizeGuestPath(parentGuestPath)}/$safeName")
                // This overwrites an existing file. A missing parent directory makes it throw,
                // which the Result reports.
                target.writeText(content)
            }
        }

    @OptIn(ExperimentalPathApi::class)
    suspend fun deleteEntry(guestPath: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val norm = normalizeGuestPath(guestPath)
                // The check is made on the normalized text, so inputs like "/usr/.." are refused
                // too.
                if (norm == "/") throw SecurityException("Cannot delete root directory")
                val target = resolveGuestPath(norm)
                // Path.deleteRecursively removes a symlink itself, never what it points to.
                target.toPath().deleteRecursively()
            }
        }

    @OptIn(ExperimentalPathApi::class)
    suspend fun copyEntry(sourceGuestPath: String, destDirGuestPath: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val src = resolveGuestPath(sourceGuestPath)
                val destDir = resolveGuestPath(destDirGuestPath)
                if (!destDir.isDirectory) throw IllegalArgumentException("Destination is not a directory")
                val dest = File(destDir, src.name)
                // Copying an entry into the directory that already holds it resolves to the same
                // path and is skipped as a no-op.
                if (src.canonicalPath == dest.canonicalPath) return@runCatching
                // With followLinks false, symlinks inside the tree are copied as links. Existing
                // destination files are overwritten.
                if (src.isDirectory) src.toPath().copyToRecursively(dest.toPath(), followLinks = false, overwrite = true)
                else src.copyTo(dest, overwrite = true)
            }
        }

    @OptIn(ExperimentalPathApi::class)
    suspend fun moveEntry(sourceGuestPath: String, destDirGuestPath: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val src = resolveGuestPath(sourceGuestPath)
                val destDir = resolveGuestPath(destDirGuestPath)
                if (!destDir.isDirectory) throw IllegalArgumentException("Destination is not a directory")
                val dest = File(destDir, src.name)
                // renameTo can fail, for example when the source and the destination lie on
                // different filesystems, such as the rootfs and the shared directory. In that case
                // the entry is copied and then the source is deleted.
                if (!src.renameTo(dest)) {
                    if (src.isDirectory) src.toPath().copyToRecursively(dest.toPath(), followLinks = false, overwrite = true)
                    else src.copyTo(dest, overwrite = true)
                    // Deletion runs only after the copy returned without throwing. A failed copy
                    // leaves the source in place.
                    src.toPath().deleteRecursively()
                }
            }
        }

    /** Read up to [maxBytes] of a file's text content. */
    suspend fun readFilePreview(guestPath: String, maxBytes: Int = 64 * 1024): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val file = resolveGuestPath(guestPath)
                if (!file.isFile) throw IllegalArgumentException("Not a regular file")
                FileInputStream(file).use { input ->
                    val buf = ByteArray(maxBytes)
                    // This is a single read call, so n is at most maxBytes. An empty file returns
                    // -1, which gives an empty string.
                    val n = input.read(buf)
                    // The bytes are decoded as UTF-8.
                    String(if (n <= 0) ByteArray(0) else buf.copyOf(n), Charsets.UTF_8)
                }
            }
        }

    private fun sanitizeFileName(raw: String): String {
        val trimmed = raw.trim()
        // Surrounding whitespace is trimmed first, so "  a  " becomes "a". A name of only spaces
        // is rejected as empty.
        if (trimmed.isEmpty() || trimmed == "." || trimmed == ".." ||
            trimmed.contains('/') || trimmed.contains('\u0000')
        ) {
            throw IllegalArgumentException("Invalid file name: $raw")
        }
        return trimmed
    }
}
