package dev.galdefen.core.linux.rootfs

/**
 * Snapshot of the bootstrap pipeline state.
 *
 * @property phase Current phase.
 * @property progressFraction Overall progress fraction.
 * @property downloadedBytes Byte counter during [BootstrapPhase.DOWNLOADING].
 * @property totalBytes Total size, or `-1` when unknown.
 * @property message Human-readable message describing the current step.
 * @property logTail Recent log lines.
 * @property error Error message, or `null` when there is none.
 */
data class BootstrapProgress(
    val phase: BootstrapPhase = BootstrapPhase.IDLE,
    val progressFraction: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = -1L,
    val message: String = "",
    val logTail: List<String> = emptyList(),
    val error: String? = null,
)
