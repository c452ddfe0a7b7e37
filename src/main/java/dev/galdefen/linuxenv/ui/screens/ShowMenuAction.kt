/*
 * Counterpart to HideMenuAction: a no-argument callback that sets the shared menu flag to true.
 */
package dev.galdefen.linuxenv.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowMenuAction(
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = true
    }
}
