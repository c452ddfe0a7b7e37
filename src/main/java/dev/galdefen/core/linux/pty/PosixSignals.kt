package dev.galdefen.core.linux.pty

/**
 * POSIX signal numbers relevant to PTY lifecycle management.
 */
object PosixSignals {
    /**
     * These numbers are passed unchanged to NativePty.sendSignal.
     */
    const val SIGHUP = 1
    const val SIGINT = 2
    const val SIGQUIT = 3
    const val SIGKILL = 9
    const val SIGTERM = 15

    /**
     * Continues a stopped process.
     */
    const val SIGCONT = 18

    /**
     * Stops a process unconditionally.
     */
    const val SIGSTOP = 19
}
