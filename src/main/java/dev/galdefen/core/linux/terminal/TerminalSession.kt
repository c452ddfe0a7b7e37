/*
 * Runs one pty process together with the TerminalEmulator that interprets its output. A background
 * coroutine feeds pty output into the emulator and publishes snapshots through StateFlows.
 * writeBytes carries keystrokes and emulator replies back to the pty. When reading ends, the
 * session publishes the exit code, closes the pty and calls onSessionClosed.
 */
package dev.galdefen.core.linux.terminal

import dev.galdefen.core.linux.pty.PosixSignals
import dev.galdefen.core.linux.pty.PtyProcess

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TerminalSession(
    val id: String = UUID.randomUUID().toString(),
    val initialTitle: String,
    private val ptyProcess: PtyProcess,
    rows: Int = 24,
    cols: Int = 80,
    private val onSessionClosed: ((String, Int) -> Unit)? = null
) : Closeable {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shared by the reader, writeBytes and resize. Once it is false, writes are dropped and the
     * pty is no longer resized.
     */
    private val running = AtomicBoolean(true)
    /** One write at a time, in the order they were asked for, so typed keys reach the pty in order. */
    private val writeDispatcher = Dispatchers.IO.limitedParallelism(1)
    val emulator = TerminalEmulator(
        rows = rows,
        cols = cols,
        writeCallback = { bytes -> writeBytes(bytes) },
        titleChangeCallback = { newTitle -> _title.value = newTitle }
    )

    private val _title = MutableStateFlow(initialTitle)
    val title: StateFlow<String> = _title.asStateFlow()

    private val _snapshot = MutableStateFlow(emulator.snapshot)
    val snapshot: StateFlow<TerminalEmulator.TerminalSnapshot> = _snapshot.asStateFlow()

    private val _isRunning = MutableStateFlow(true)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    private val _exitCode = MutableStateFlow<Int?>(null)
    val exitCode: StateFlow<Int?> = _exitCode.asStateFlow()

    /**
     * Kotlin runs initializers in declaration order, so this block must come after every property
     * the reader touches.
     */
    init {
        startReaderLoop()
    }

    fun getPid(): Int = ptyProcess.pid

    private fun startReaderLoop() {
        scope.launch {
            val buffer = ByteArray(16 * 1024)
            try {
                while (running.get()) {
                    val count = ptyProcess.read(buffer, 0, buffer.size)
                    // A count of zero or less ends the loop, as does running being cleared between
                    // reads.
                    if (count <= 0) break
                    emulator.processBytes(buffer, count)
                    _snapshot.value = emulator.snapshot
                }
            } finally {
                // Runs however the loop ends, including cancellation, so the exit code, notice and
                // callback still follow.
                running.set(false)
                val code = ptyProcess.waitFor()
                _exitCode.value = code
                _isRunning.value = false
                // The notice goes through the emulator like process output, in SGR 90 and then
                // reset.
                emulator.processBytes(
                    "\r\n\u001B[90m[Process exited with code $code]\u001B[0m\r\n".toByteArray(Charsets.UTF_8)
                )
                _snapshot.value = emulator.snapshot
                ptyProcess.close()
                onSessionClosed?.invoke(id, code)
            }
        }
    }

    fun writeBytes(bytes: ByteArray) {
        // Each accepted write runs in its own coroutine, so the caller never blocks on the pty.
        if (!running.get() || bytes.isEmpty()) return
        scope.launch(writeDispatcher) {
            ptyProcess.write(bytes)
        }
    }

    fun writeText(text: String) {
        writeBytes(text.toByteArray(Charsets.UTF_8))
    }

    fun sendInterrupt() {
        writeBytes(byteArrayOf(3)) // Ctrl+C
    }

    fun resize(rows: Int, cols: Int) {
        // The size is clamped to at least 2 x 4, so resize(0, 1) becomes 2 x 4. An unchanged size
        // does nothing.
        val safeRows = rows.coerceAtLeast(2)
        val safeCols = cols.coerceAtLeast(4)
        if (safeRows == emulator.rows && safeCols == emulator.cols) return
        emulator.resize(safeRows, safeCols)
        // The emulator is resized even after exit, but only a live pty is told the new size.
        if (running.get()) {
            ptyProcess.resize(safeRows, safeCols)
        }
        _snapshot.value = emulator.snapshot
    }

    fun terminate() {
        running.set(false)
        ptyProcess.terminate()
    }

    fun forceKill() {
        running.set(false)
        // Sent to the whole process group.
        ptyProcess.sendSignal(PosixSignals.SIGKILL, processGroup = true)
    }

    /**
     * Signals the process, closes the pty, then cancels the scope, which also ends any pending
     * writes.
     */
    override fun close() {
        terminate()
        ptyProcess.close()
        scope.cancel()
    }
}
