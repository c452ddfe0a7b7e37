/*
 * Serializable host-to-guest path pair that converts into proot's BindMount.
 */
package dev.galdefen.linuxenv.data

import dev.galdefen.core.linux.proot.BindMount
import kotlinx.serialization.Serializable

/**
 * Serializable form of proot's [BindMount].
 */
@Serializable
data class SerializableBindMount(val hostPath: String, val guestPath: String) {
    fun toBindMount() = BindMount(hostPath, guestPath)
}
