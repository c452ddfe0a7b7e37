package dev.galdefen.linuxenv.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import dev.galdefen.core.linux.files.LinuxFileEntry
import dev.galdefen.linuxenv.ui.MainViewModel

/**
 * Dropdown content for one entry. Inspect and Export appear only for non-directories; Copy, Cut
 * and Delete appear for every entry. Every item closes the menu before it acts.
 */
private class FileActionsMenu(
    private val entry: LinuxFileEntry,
    private val viewModel: MainViewModel,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val menuExpanded: MutableState<Boolean>,
    private val pendingExportEntry: MutableState<LinuxFileEntry?>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C209@9999L196,207@9874L355,216@10393L195,214@10262L360,223@10782L183,221@10655L344:FilesScreen.kt#ebir08"
        )
        // When the change flags have bit 0x10 set and bit 0x1 clear, and the composer is skipping,
        // the previous menu is kept. No item is emitted and no handler is rebuilt.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Both trace calls check isTraceInProgress, so start and end stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    -161009722,
                    changed,
                    -1,
                    "dev.galdefen.linuxenv.ui.screens.FilesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:190)"
                )
            }
            // This group encloses the file-only items, so the slots that follow keep the same
            // position whether or not those items are shown. The group must be closed at 163 on
            // both paths.
            composer.startReplaceGroup(729814789)
            sourceInformation(
                composer,
                "193@9105L186,191@8959L370,200@9512L257,198@9366L441"
            )
            // Directories get no Inspect or Export item.
            if (entry.isDirectory.not()) {
                val inspectLabel = `ComposableSingletons$FilesScreenKt`.INSTANCE.`getLambda_7$app_debug`()
                composer.startReplaceGroup(729820687)
                sourceInformation(
                    composer,
                    "CC(remember):FilesScreen.kt#9igjgp"
                )
                // The handler is rebuilt only when the viewModel or entry instance changes.
                // Otherwise the stored lambda is reused.
                val invalid = composer.changedInstance(viewModel) or composer.changedInstance(entry)
                val cached = composer.rememberedValue()
                // Composer.Empty means nothing has been stored in this slot yet, as on first
                // composition.
                val onInspect = (if (invalid || cached === Composer.Empty) {
                    val value = {
                        menuExpanded.value = false
                        viewModel.inspectElfBinary(entry)
                        Unit
                    }
                    composer.updateRememberedValue(value)
                    value
                } else {
                    cached
                }) as () -> Unit
                composer.endReplaceGroup()
                // 0x1fc marks every parameter after onClick as defaulted
                DropdownMenuItem(
                    inspectLabel,
                    onInspect,
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    0x6,
                    0x1fc
                )
                val exportLabel = `ComposableSingletons$FilesScreenKt`.INSTANCE.`getLambda_8$app_debug`()
                composer.startReplaceGroup(729833782)
                sourceInformation(
                    composer,
                    "CC(remember):FilesScreen.kt#9igjgp"
                )
                // Export keys on entry and exportLauncher, not viewModel, because the handler
                // never touches viewModel.
                val invalid2 = composer.changedInstance(entry) or composer.changedInstance(exportLauncher)
                val cached2 = composer.rememberedValue()
                val onExport = (if (invalid2 || cached2 === Composer.Empty) {
                    // The launcher receives only entry.name. The entry itself is therefore stored
                    // in pendingExportEntry before launch, so it is already set when the picker
                    // opens.
                    val value2 = {
                        menuExpanded.value = false
                        pendingExportEntry.value = entry
                        exportLauncher.launch(entry.name)
                        Unit
                    }
                    composer.updateRememberedValue(value2)
                    value2
                } else {
                    cached2
                }) as () -> Unit
                composer.endReplaceGroup()
                DropdownMenuItem(
                    exportLabel,
                    onExport,
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    0x6,
                    0x1fc
                )
            }
            // This closes the group opened at 86, whatever the outcome of the directory check.
            composer.endReplaceGroup()
            val copyLabel = `ComposableSingletons$FilesScreenKt`.INSTANCE.`getLambda_9$app_debug`()
            // Each remember group reads its stored value by position. Adding, removing or
            // reordering items shifts which cached handler each group receives.
            composer.startReplaceGroup(729849305)
            sourceInformation(
                composer,
                "CC(remember):FilesScreen.kt#9igjgp"
            )
            val invalid3 = composer.changedInstance(viewModel) or composer.changedInstance(entry)
            val cached3 = composer.rememberedValue()
            val onCopy = (if (invalid3 || cached3 === Composer.Empty) {
                // Copy and Cut differ only in the flag passed: false keeps the source file, and
                // Cut at 209 passes true.
                val value3 = {
                    menuExpanded.value = false
                    viewModel.copyOrCutFile(entry.guestPath, false)
                    Unit
                }
                composer.updateRememberedValue(value3)
                value3
            } else {
                cached3
            }) as () -> Unit
            composer.endReplaceGroup()
            DropdownMenuItem(
                copyLabel,
                onCopy,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                composer,
                0x6,
                0x1fc
            )
            val cutLabel = `ComposableSingletons$FilesScreenKt`.INSTANCE.`getLambda_10$app_debug`()
            composer.startReplaceGroup(729861912)
            sourceInformation(
                composer,
                "CC(remember):FilesScreen.kt#9igjgp"
            )
            val invalid4 = composer.changedInstance(viewModel) or composer.changedInstance(entry)
            val cached4 = composer.rememberedValue()
            val onCut = (if (invalid4 || cached4 === Composer.Empty) {
                val value4 = {
                    menuExpanded.value = false
                    viewModel.copyOrCutFile(entry.guestPath, true)
                    Unit
                }
                composer.updateRememberedValue(value4)
                value4
            } else {
                cached4
            }) as () -> Unit
            composer.endReplaceGroup()
            DropdownMenuItem(
                cutLabel,
                onCut,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                composer,
                0x6,
                0x1fc
            )
            val deleteLabel = `ComposableSingletons$FilesScreenKt`.INSTANCE.`getLambda_11$app_debug`()
            composer.startReplaceGroup(729874348)
            sourceInformation(
                composer,
                "CC(remember):FilesScreen.kt#9igjgp"
            )
            val invalid5 = composer.changedInstance(viewModel) or composer.changedInstance(entry)
            val cached5 = composer.rememberedValue()
            val onDelete = (if (invalid5 || cached5 === Composer.Empty) {
                // Deletion goes by guest path, so the same entry object is not needed beyond this
                // call.
                val value5 = {
                    menuExpanded.value = false
                    viewModel.deleteFileEntry(entry.guestPath)
                    Unit
                }
                composer.updateRememberedValue(value5)
                value5
            } else {
                cached5
            }) as () -> Unit
            composer.endReplaceGroup()
            DropdownMenuItem(
                deleteLabel,
                onDelete,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                composer,
                0x6,
                0x1fc
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
