package dev.galdefen.core.linux.pty

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A handle to a POSIX PTY bound to a live child process.
 *
 * The wrapper is intentionally thin: it does not own streams, only the raw
 * fd + pid pair.
 *
 * @property masterFd  The master file descriptor of the PTY.
 * @property pid       The PID of the child process.
 */
class PtyProcess(
    val masterFd: Int,
    val pid: Int,
) : Closeable {
    /**
     * Once set, fd-based calls return early. The descriptor number may be reused by the kernel
     * after close and must not be touched.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Returns `true` while this handle is open and the child process is alive.
     */
    fun isAlive(): Boolean = !closed.get() && NativePty.isProcessAlive(pid)

    /**
     * Syncs the terminal window dimensions. Ignored once closed.
     *
     * @see NativePty.setWindowSize
     */
    fun resize(
        rows: Int,
        cols: Int,
    ) {
        if (!closed.get()) {
            NativePty.setWindowSize(masterFd, rows, cols)
        }
    }

    /**
     * Reads raw bytes into [buffer] starting at [offset].
     *
     * @return The native read result, or `-1` if this handle is closed.
     */
    fun read(
        buffer: ByteArray,
        offset: Int = 0,
        length: Int = buffer.size - offset,
    ): Int {
        // Returns -1 without a native call, matching a failed read.
        if (closed.get()) return -1
        return NativePty.readFd(masterFd, buffer, offset, length)
    }

    /**
     * Writes raw bytes to the PTY fd.
     *
     * @return The native write result, or `0` when closed or [bytes] is empty.
     */
    fun write(bytes: ByteArray): Int {
        // An empty array returns 0 without a native call.
        if (closed.get() || bytes.isEmpty()) return 0
        return NativePty.writeFd(masterFd, bytes, 0, bytes.size)
    }

    /**
     * Delivers a POSIX signal.
     *
     * @param signal        Signal number (see [PosixSignals]).
     * @param processGroup  Sends to the process group when `true`.
     */
    fun sendSignal(
        signal: Int,
        processGroup: Boolean = true,
    ): Int = NativePty.sendSignal(pid, signal, processGroup)

    /**
     * Blocking wait for child exit.
     */
    fun waitFor(): Int = NativePty.waitForProcess(pid, false)

    /**
     * Non-blocking poll for the exit code. Returns `null` if the
     * child is still running.
     */
    fun pollExitCode(): Int? {
        // Maps the native -1 "still running" result to null.
        val code = NativePty.waitForProcess(pid, true)
        return if (code == -1) null else code
    }

    /**
     * Graceful termination: sends `SIGHUP` then `SIGTERM` to the entire
     * process group.
     */
    fun terminate() {
        // isAlive is false after close(), so a closed handle never signals, even if the child
        // still runs.
        if (isAlive()) {
            // SIGHUP goes first, then SIGTERM right after, with no wait between them.
            sendSignal(PosixSignals.SIGHUP, processGroup = true)
            sendSignal(PosixSignals.SIGTERM, processGroup = true)
        }
    }

    /** Immediately `SIGKILL`s the process group. */
    fun forceKill() {
        if (isAlive()) {
            sendSignal(PosixSignals.SIGKILL, processGroup = true)
        }
    }

    override fun close() {
        // compareAndSet lets only the first of repeated or concurrent close calls reach closeFd.
        // Closing neither signals nor waits for the child.
        if (closed.compareAndSet(false, true)) {
            NativePty.closeFd(masterFd)
        }
    }
}
