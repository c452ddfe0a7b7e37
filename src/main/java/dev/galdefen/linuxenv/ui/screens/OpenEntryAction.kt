/*
 * A no-argument callback that opens an entry: directories reload the listing at their guest path,
 * and files go to preview instead.
 */
package dev.galdefen.linuxenv.ui.screens

import dev.galdefen.core.linux.files.LinuxFileEntry
import dev.galdefen.linuxenv.ui.MainViewModel

internal class OpenEntryAction(
    private val entry: LinuxFileEntry,
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        if (entry.isDirectory) {
            viewModel.refreshDirectory(entry.guestPath)
        } else {
            viewModel.previewFile(entry)
        }
    }
}
