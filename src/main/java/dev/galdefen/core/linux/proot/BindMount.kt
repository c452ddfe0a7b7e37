package dev.galdefen.core.linux.proot

/**
 * A generic bind mount for PRoot.
 */
data class BindMount(
    val hostPath: String,
    val guestPath: String
)
