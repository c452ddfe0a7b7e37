/*
 * Wraps the collapse of a shared menu-expanded flag as a reusable no-argument callback.
 */
package dev.galdefen.linuxenv.ui.screens

import androidx.compose.runtime.MutableState

internal class HideMenuAction(
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}
