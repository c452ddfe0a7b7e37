/*
 * Copies content between Android document URIs and a host directory given at construction, running
 * the copies on the IO dispatcher. Imports write into that directory, or a subdirectory checked to
 * stay inside it, and name the file from the document's display name. Exports overwrite a target
 * document with a regular file's bytes. Both copies catch their exceptions and return them as a
 * failed Result instead of throwing. persistTreePermission keeps read and write grants across
 * restarts and ignores any failure.
 */
package dev.galdefen.core.linux.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SafStorageBridge(
    private val context: Context,
    private val sharedHostDir: File,
) {

    fun persistTreePermission(uri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Any exception, such as a SecurityException when the URI carries no persistable grant, is
        // discarded, so callers get no signal.
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, flags)
        }
    }

    suspend fun importDocumentToShared(uri: Uri, targetSubdir: String = ""): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            sharedHostDir.mkdirs()
            val destDir = if (targetSubdir.isBlank()) {
                sharedHostDir
            } else {
                File(sharedHostDir, targetSubdir).also { it.mkdirs() }
            }
            // The destination must stay inside the shared directory.
            val canonRoot = sharedHostDir.canonicalPath
            val canonDest = destDir.canonicalPath
            // canonicalPath resolves ".." and symlinks first; adding the separator stops a sibling
            // such as /data/shared2 from passing as inside /data/shared.
            if (canonDest != canonRoot && !canonDest.startsWith(canonRoot + File.separator)) {
                throw SecurityException("Invalid shared subdirectory")
            }
            // Falls back to a timestamped name when the document reports no display name.
            val name = queryDisplayName(uri) ?: "imported_${System.currentTimeMillis()}"
            // Replace path separators and NUL so the name stays a single file name.
            val safeName = name.replace(Regex("""[/\\\u0000]"""), "_")
            // A file of the same name already in destDir is overwritten.
            val outFile = File(destDir, safeName)
            // A null stream from the resolver becomes an exception, which runCatching returns as a
            // failed Result.
            context.contentResolver.openInputStream(uri)?.use { input ->
                outFile.outputStream().use { output ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                }
            } ?: throw IllegalStateException("Cannot open input stream for $uri")
            outFile
        }
    }

    suspend fun exportFileToDocumentUri(sourceFile: File, targetUri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            if (!sourceFile.isFile) throw IllegalArgumentException("Source is not a regular file")
            // Mode "wt" truncates the target, so a shorter source leaves none of the old bytes at
            // the end.
            context.contentResolver.openOutputStream(targetUri, "wt")?.use { output ->
                FileInputStream(sourceFile).use { input ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                }
            } ?: throw IllegalStateException("Cannot open output stream for $targetUri")
            Unit
        }
    }

    fun queryDisplayName(uri: Uri): String? {
        // File URIs have no provider to query, so the last path segment is used directly.
        if (uri.scheme == "file") {
            return uri.lastPathSegment
        }
        val resolver = context.contentResolver
        val cursor = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // getColumnIndex returns -1 when the provider lacks the column; the method then
                // falls through to the last path segment.
                if (idx >= 0) return it.getString(idx)
            }
        }
        return uri.lastPathSegment
    }
}
