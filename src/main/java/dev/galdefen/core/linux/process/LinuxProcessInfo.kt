/*
 * Immutable record of one process's IDs, state and command line.
 */
package dev.galdefen.core.linux.process

data class LinuxProcessInfo(
    val pid: Int,
    val ppid: Int,
    val state: String,
    val command: String,
    val args: String,
    val isHostPid: Boolean,
)
