/*
 * Immutable value snapshot of a Linux environment: install flag, distro, architecture, rootfs
 * size, package count, shell and mirror.
 */
package dev.galdefen.core.linux.rootfs

data class LinuxEnvironmentStatus(
    val isInstalled: Boolean,
    val distroName: String,
    val architecture: String,
    val rootfsSizeBytes: Long,
    val installedPackageCount: Int,
    val defaultShell: String,
    val mirror: DebianMirror
)
