/*
 * Names each phase a rootfs setup can report, listed from IDLE to FAILED.
 */
package dev.galdefen.core.linux.rootfs

/**
 * Phases of the rootfs-setup pipeline.
 */
enum class BootstrapPhase {
    IDLE,
    RESOLVING_IMAGE,
    DOWNLOADING,
    VERIFYING_SHA256,
    EXTRACTING_ROOTFS,
    CONFIGURING_SYSTEM,
    INSTALLING_TOOLCHAIN,
    COMPLETED,
    FAILED,
}
