package dev.galdefen.linuxenv.data

import dev.galdefen.core.linux.rootfs.DebianMirror
import kotlinx.serialization.Serializable

/**
 * User-tunable settings.
 */
@Serializable
data class AppSettings(
    val mirror: DebianMirror = DebianMirror.DEBIAN_OFFICIAL,
    val defaultShell: String = "/bin/bash",
    val terminalFontSizeSp: Float = 13f,
    val darkTheme: Boolean = true,
    val keepScreenAwake: Boolean = false,
    val acquireWakeLock: Boolean = true,
    val disableSeccomp: Boolean = false,
    val sharedFolderLabel: String = "/storage/shared",
    /** URI of a custom shared tree, or null for default. */
    val customSharedTreeUri: String? = null,
    val extraBindMounts: List<SerializableBindMount> = emptyList(),
    /** Custom environment variables, name to value. */
    val customEnvVars: Map<String, String> = mapOf("EDITOR" to "vim"),
)
