/*
 * Builds the dropdown items for one file entry inside a column scope. Each click first collapses
 * the menu through the shared menuExpanded state, then passes the entry or its guest path to the
 * view model or the export launcher.
 */
package dev.galdefen.linuxenv.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.galdefen.core.linux.files.LinuxFileEntry
import dev.galdefen.linuxenv.ui.MainViewModel

@Composable
internal fun ColumnScope.FileActionsMenu(
    entry: LinuxFileEntry,
    viewModel: MainViewModel,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    menuExpanded: MutableState<Boolean>,
    pendingExportEntry: MutableState<LinuxFileEntry?>,
) {
    // Directories get only Copy, Cut and Delete, because inspecting and exporting apply to regular
    // files alone.
    if (!entry.isDirectory) {
        DropdownMenuItem(text = { Text("Inspect ELF") }, onClick = {
            menuExpanded.value = false
            viewModel.inspectElfBinary(entry)
        })
        // The entry is saved in pendingExportEntry before launching because the launcher's result
        // is only a Uri?, which carries no reference to the source entry; entry.name is the launch
        // input.
        DropdownMenuItem(text = { Text("Export") }, onClick = {
            menuExpanded.value = false
            pendingExportEntry.value = entry
            exportLauncher.launch(entry.name)
        })
    }
    // Copy and Cut differ only in the flag passed: false keeps the source file, and Cut passes true.
    DropdownMenuItem(text = { Text("Copy") }, onClick = {
        menuExpanded.value = false
        viewModel.copyOrCutFile(entry.guestPath, false)
    })
    DropdownMenuItem(text = { Text("Cut") }, onClick = {
        menuExpanded.value = false
        viewModel.copyOrCutFile(entry.guestPath, true)
    })
    DropdownMenuItem(text = { Text("Delete") }, onClick = {
        menuExpanded.value = false
        viewModel.deleteFileEntry(entry.guestPath)
    })
}
