package dev.galdefen.core.linux.apt

/** Basic APT package information */
data class AptPackageInfo(
    val name: String,
    val version: String = "",
    val installedSizeKb: Long = 0,
    val isInstalled: Boolean = false,
    val summary: String = ""
)
