/*
 * Lists the four mirror choices for Debian downloads, each pairing a display label with base URLs
 * for apt packages, security updates and the bookworm arm64 LXC image index. Being @Serializable,
 * an entry is encoded by its constant name, so renaming a constant changes stored values.
 */
package dev.galdefen.core.linux.rootfs

import kotlinx.serialization.Serializable

/**
 * Mirror selection for Debian downloads.
 *
 * Each option bundles the mirror base URLs with a human-readable label.
 */
@Serializable
enum class DebianMirror(
    val displayName: String,
    val aptMirrorUrl: String,
    val securityMirrorUrl: String,
    val lxcImagesBaseUrl: String,
) {
    DEBIAN_OFFICIAL(
        displayName = "Debian Official (deb.debian.org)",
        aptMirrorUrl = "https://deb.debian.org/debian",
        securityMirrorUrl = "https://security.debian.org/debian-security",
        lxcImagesBaseUrl = "https://images.linuxcontainers.org/images/debian/bookworm/arm64/default/",
    ),
    /**
     * TUNA and USTC serve the LXC image index from their own host under lxc-images.
     */
    TSINGHUA_TUNA(
        displayName = "Tsinghua TUNA (mirrors.tuna.tsinghua.edu.cn)",
        aptMirrorUrl = "https://mirrors.tuna.tsinghua.edu.cn/debian",
        securityMirrorUrl = "https://mirrors.tuna.tsinghua.edu.cn/debian-security",
        lxcImagesBaseUrl = "https://mirrors.tuna.tsinghua.edu.cn/lxc-images/images/debian/bookworm/arm64/default/",
    ),
    USTC(
        displayName = "USTC (mirrors.ustc.edu.cn)",
        aptMirrorUrl = "https://mirrors.ustc.edu.cn/debian",
        securityMirrorUrl = "https://mirrors.ustc.edu.cn/debian-security",
        lxcImagesBaseUrl = "https://mirrors.ustc.edu.cn/lxc-images/images/debian/bookworm/arm64/default/",
    ),
    /**
     * Unlike its apt and security URLs, this entry's LXC image URL is the same linuxcontainers.org
     * host that DEBIAN_OFFICIAL uses.
     */
    ALIYUN(
        displayName = "Aliyun (mirrors.aliyun.com)",
        aptMirrorUrl = "https://mirrors.aliyun.com/debian",
        securityMirrorUrl = "https://mirrors.aliyun.com/debian-security",
        lxcImagesBaseUrl = "https://images.linuxcontainers.org/images/debian/bookworm/arm64/default/",
    ),
}
