package dev.galdefen.core.linux.proot

import java.io.File

/**
 * Declarative configuration for a PRoot launch.
 *
 * @property rootfsDir Extracted rootfs directory on the host filesystem.
 * @property sharedDir Host directory shared with the guest.
 * @property prootTmpDir Directory PRoot stores its temporary files in.
 * @property workingDir Working directory inside the guest. Defaults to `/root`.
 * @property shell Shell binary invoked inside the guest. Defaults to
 *                 `/bin/bash`.
 * @property extraBindMounts Caller-supplied bind mounts.
 * @property extraEnv Additional environment variables for the guest.
 * @property disableSeccomp Whether seccomp should be disabled for the launch.
 *                          Off by default.
 */
data class ProotLaunchConfig(
    val rootfsDir: File,
    val sharedDir: File,
    val prootTmpDir: File,
    val workingDir: String = "/root",
    val shell: String = "/bin/bash",
    val extraBindMounts: List<BindMount> = emptyList(),
    val extraEnv: Map<String, String> = emptyMap(),
    val disableSeccomp: Boolean = false,
)
