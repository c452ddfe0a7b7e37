package dev.galdefen.core.linux.pty

/**
 * Thin Kotlin wrapper over the native POSIX PTY JNI bridge.
 *
 * All members are `external` function declarations resolved against the
 * `pty_jni` shared library, which is loaded once when the object is first
 * initialised.
 */
internal object NativePty {
    /**
     * The init block runs on first access to the object, so pty_jni is loaded before any external
     * function below can be called.
     */
    init {
        System.loadLibrary("pty_jni")
    }

    /**
     * Starts [cmd] with [args] and [env] in [cwd] attached to a new PTY of the
     * given size.
     *
     * @return `[masterFd, pid]`.
     */
    external fun createPtySession(
        cmd: String,
        args: Array<String>,
        env: Array<String>,
        cwd: String,
        rows: Int,
        cols: Int,
    ): IntArray

    /**
     * Sends [signalNum] to [pid], or to its process group when [processGroup]
     * is `true`.
     */
    external fun sendSignal(pid: Int, signalNum: Int, processGroup: Boolean): Int

    /**
     * Waits for [pid] to exit. When [nonBlocking] is `true` the call returns
     * immediately, with `-1` while the process is still running.
     */
    external fun waitForProcess(pid: Int, nonBlocking: Boolean): Int

    /**
     * Resizes the terminal window of the PTY behind [masterFd].
     */
    external fun setWindowSize(masterFd: Int, rows: Int, cols: Int): Int

    /**
     * Reads raw bytes from [fd] into [buffer] starting at [offset].
     */
    external fun readFd(fd: Int, buffer: ByteArray, offset: Int, length: Int): Int

    /**
     * Writes raw bytes from [buffer] into [fd].
     */
    external fun writeFd(fd: Int, buffer: ByteArray, offset: Int, length: Int): Int

    /**
     * Closes [fd].
     */
    external fun closeFd(fd: Int)

    /**
     * Checks the pid only. PtyProcess.isAlive adds its own closed-flag check, because this call
     * knows nothing of the PTY fd.
     */
    external fun isProcessAlive(pid: Int): Boolean
}
