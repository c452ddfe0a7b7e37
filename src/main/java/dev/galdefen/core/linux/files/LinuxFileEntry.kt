/*
 * Immutable record of one file seen from the guest, with its host path and metadata.
 */
package dev.galdefen.core.linux.files

data class LinuxFileEntry(
    val name: String,
    val guestPath: String,
    val hostPath: String,
    val isDirectory: Boolean,
    val isSymlink: Boolean,
    val linkTarget: String?,
    val sizeBytes: Long,
    val lastModified: Long,
    val isExecutable: Boolean,
)
