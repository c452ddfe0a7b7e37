/*
 * Holds a finished guest command's exit code and its captured output streams.
 */
package dev.galdefen.core.linux.proot

data class CommandExecutionResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String
)
