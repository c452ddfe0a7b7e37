/*
 * Builds the terminal screen: a header with session tabs and buttons to add a session, copy, paste
 * and change the font size, then a canvas for the active session, then a scrolling row of extra
 * keys. All shared state comes from MainViewModel flows collected as Compose state. Tab, add,
 * close and font actions go back through the view model, while paste and the extra keys write
 * straight to the active session. The canvas is a TerminalCanvasView inside AndroidView, which
 * gets the session, its snapshot, the theme, the font size and the soft CTRL and ALT flags on
 * every update. With no session, a placeholder offers to open a shell or go to setup.
 */
package dev.galdefen.linuxenv.ui.terminal

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import dev.galdefen.core.linux.terminal.KeyEncoder
import dev.galdefen.core.linux.terminal.SpecialKey
import dev.galdefen.linuxenv.ui.MainViewModel
import dev.galdefen.linuxenv.ui.NavTab

/**
 * Keeps only UI-local state itself (soft modifiers and the view reference) and reads everything
 * else from viewModel, so the screen redraws whenever one of the collected flows emits.
 */
@Composable
fun TerminalScreen(viewModel: MainViewModel) {
    // Each collectAsState subscribes while this composable is shown, so a new session list, active
    // id, settings value or environment status recomposes the screen.
    val sessions by viewModel.sessions.collectAsState()
    val activeId by viewModel.activeSessionId.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val envStatus by viewModel.envStatus.collectAsState()
    // Needed by the paste button to reach the system clipboard service and to coerce a clip item
    // to text.
    val context = LocalContext.current

    // The soft CTRL and ALT flags are shared by the chips below, which toggle them, and the canvas
    // view, which receives them in update and clears both through onModifiersConsumed once it has
    // used them.
    var ctrlActive by remember { mutableStateOf(false) }
    var altActive by remember { mutableStateOf(false) }
    // Filled in by the AndroidView factory and update, so the copy button can reach the view;
    // until the canvas first exists it is null and copy taps do nothing.
    var terminalViewRef by remember { mutableStateOf<TerminalCanvasView?>(null) }

    // If activeId matches no session, the last session is used instead. For example, with sessions
    // a, b, c and an activeId of x, c is shown. An empty list gives null, which selects the
    // placeholder branch below.
    val activeSession = sessions.firstOrNull { it.id == activeId } ?: sessions.lastOrNull()

    Column(modifier = Modifier.fillMaxSize()) {
        // Header tabs / Controls
        Surface(
            modifier = Modifier.fillMaxWidth(),
            tonalElevation = 2.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Scrollable tabs
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Labels number tabs from 1 by list position, so closing a tab renumbers those
                    // after it. Titles are cut to their first 14 characters, so a 20-character
                    // title shows only 14.
                    sessions.forEachIndexed { i, sess ->
                        val title by sess.title.collectAsState()
                        // Compared with the resolved activeSession rather than activeId, so when
                        // the fallback applies, the last tab is the one highlighted.
                        val isSelected = sess.id == activeSession?.id
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    if (isSelected) MaterialTheme.colorScheme.primaryContainer
                                    else MaterialTheme.colorScheme.surfaceVariant
                                )
                                .clickable { viewModel.selectSession(sess.id) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "${i + 1}: " + title.take(14),
                                fontSize = 12.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
                                else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // The close icon has its own clickable nested inside the tab's
                            // clickable. A tap on the icon calls closeSession, and a tap anywhere
                            // else on the tab calls selectSession.
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Close Tab",
                                modifier = Modifier
                                    .size(16.dp)
                                    .clickable { viewModel.closeSession(sess.id) }
                            )
                        }
                    }
                }

                // Add Session button
                IconButton(
                    onClick = { viewModel.createTerminalSession() },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(imageVector = Icons.Filled.Add, contentDescription = "New Session")
                }

                // Copy visible text button
                IconButton(
                    onClick = {
                        terminalViewRef?.copyVisibleOrSelectedText()
                    },
                    modifier = Modifier.size(34.dp)
                ) {
                    // Works through terminalViewRef; what gets copied, visible text or a
                    // selection, is decided inside TerminalCanvasView.
                    Icon(imageVector = Icons.Filled.ContentCopy, contentDescription = "Copy All/Selected")
                }

                // Paste system clipboard text
                IconButton(
                    onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = cm.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
                        if (clip.isNotEmpty()) {
                            // Bracketed paste mode is on only when the running program asked for
                            // it. The text is then wrapped in ESC[200~ and ESC[201~ so the program
                            // can treat it as one paste rather than typed keys. ESC characters in
                            // the text are dropped, so it holds no end marker to end the paste
                            // early. An empty or non-text clipboard sends nothing.
                            if (activeSession?.emulator?.bracketedPasteMode == true) {
                                activeSession?.writeText("\u001B[200~${clip.replace("\u001B", "")}\u001B[201~")
                            } else {
                                // Without bracketed paste the clipboard text is written as it
                                // stands, ESC characters included, so the program receives it as
                                // ordinary input.
                                activeSession?.writeText(clip)
                            }
                        }
                    },
                    modifier = Modifier.size(34.dp)
                ) {
                    Icon(imageVector = Icons.Filled.ContentPaste, contentDescription = "Paste Clipboard")
                }

                // Font size controls
                IconButton(
                    onClick = { viewModel.setFontSize(settings.terminalFontSizeSp - 1f) },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(imageVector = Icons.Default.Remove, contentDescription = "Font Size-")
                }
                // Both font buttons work from the size in the settings read at this composition,
                // so 14 becomes 13 or 15. This screen sets no bounds; any limit is up to
                // setFontSize.
                IconButton(
                    onClick = { viewModel.setFontSize(settings.terminalFontSizeSp + 1f) },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(imageVector = Icons.Default.Add, contentDescription = "Font Size+")
                }
            }
        }

        // This branch is taken only when there are no sessions at all, because of the fallback to
        // the last session above.
        if (activeSession == null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(if (settings.darkTheme) Color(0xFF0D1117) else Color(0xFFF6F8FA)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The message and the button depend only on envStatus.isInstalled. Without an
                    // installed rootfs, the user is sent to setup rather than offered a shell.
                    Text(
                        text = if (envStatus.isInstalled) "No active terminal session"
                        else "Debian rootfs is not initialized yet",
                        color = if (settings.darkTheme) Color.White else Color.Black,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // When installed, a tap creates a session, which then appears in sessions and
                    // switches this screen to the canvas branch. Otherwise it switches to the HOME
                    // tab.
                    Button(
                        onClick = {
                            if (envStatus.isInstalled) {
                                viewModel.createTerminalSession()
                            } else {
                                viewModel.selectTab(NavTab.HOME)
                            }
                        }
                    ) {
                        Text(if (envStatus.isInstalled) "Open Debian Shell" else "Go to Setup")
                    }
                }
            }
        } else {
            // Read only in this branch, where activeSession is known to be non-null. Switching to
            // another session collects that session's snapshot flow instead, and each emission
            // reaches the canvas through update.
            val snapshot by activeSession.snapshot.collectAsState()

            // Canvas Renderer AndroidView
            Box(modifier = Modifier
                .weight(1f)
                .fillMaxWidth()) {
                // The factory runs once per entry into this branch, creates the view and wires
                // onModifiersConsumed back to the soft flags. Update runs after each recomposition
                // that changes what it reads, and pushes the session, snapshot, theme, modifiers
                // and font size into the view.
                AndroidView(
                    factory = { ctx ->
                        val terminalView = TerminalCanvasView(ctx)
                        terminalViewRef = terminalView
                        terminalView.onModifiersConsumed = {
                            ctrlActive = false
                            altActive = false
                        }
                        terminalView
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        terminalViewRef = view
                        if (view.session !== activeSession) {
                            // The session is reassigned only when it is a different object, so
                            // redraws with the same session leave the view's session untouched. It
                            // is set before the snapshot, so the new snapshot goes to a view
                            // already on the right session.
                            view.session = activeSession
                        }
                        view.snapshot = snapshot
                        view.darkTheme = settings.darkTheme
                        view.softCtrlActive = ctrlActive
                        view.softAltActive = altActive
                        view.setFontSizeSp(settings.terminalFontSizeSp)
                    }
                )
            }

            // Extra Keys Panel
            Surface(
                modifier = Modifier.fillMaxWidth(),
                tonalElevation = 4.dp
            ) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 6.dp, vertical = 4.dp)
                ) {
                    // The arrow chips pass the emulator's applicationCursorKeys as it stands at
                    // tap time, so a mode switched on by the running program changes their
                    // encoding. HOME, END and the page keys are encoded without that flag. Every
                    // chip here writes to the session directly, so the CTRL and ALT toggles only
                    // reach input that goes through the canvas view.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // ESC
                        ExtraKeyChip("ESC", onClick = {
                            activeSession.writeBytes(KeyEncoder.encodeSpecialKey(SpecialKey.ESC))
                        })
                        // TAB
                        ExtraKeyChip("TAB", onClick = {
                            activeSession.writeBytes(KeyEncoder.encodeSpecialKey(SpecialKey.TAB))
                        })
                        // CTRL Modifier
                        FilterChip(
                            selected = ctrlActive,
                            onClick = { ctrlActive = !ctrlActive },
                            label = { Text("CTRL", fontSize = 11.sp, fontWeight = FontWeight.Bold) },
                            modifier = Modifier.height(32.dp)
                        )
                        // ALT Modifier
                        FilterChip(
                            selected = altActive,
                            onClick = { altActive = !altActive },
                            label = { Text("ALT", fontSize = 11.sp, fontWeight = FontWeight.Bold) },
                            modifier = Modifier.height(32.dp)
                        )
                        // Up
                        ExtraKeyChip("↑", onClick = {
                            activeSession.writeBytes(KeyEncoder.encodeSpecialKey(SpecialKey.UP, applicationCursorKeys = activeSession.emulator.applicationCursorKeys))
                        })
                        // Down
                        ExtraKeyChip("↓", onClick = {
                            activeSession.writeBytes(KeyEncoder.encodeSpecialKey(SpecialKey.DOWN, applicationCursorKeys = activeSession.emulator.applicationCursorKeys))
                        })
                        // Left
                        ExtraKeyChip("←", onClick = {
                            activeSession.writeBytes(KeyEncoder.encodeSpecialKey(SpecialKey.LEFT, applicationCursorKeys = activeSession.emulator.applicationCursorKeys))
                        })
                        // Right
                        ExtraKeyChip("→", onClick = {
                            activeSession.writeBytes(KeyEncoder.encodeSpecialKey(SpecialKey.RIGHT, applicationCursorKeys = activeSession.emulator.applicationCursorKeys))
                        })
                        // Home
                        ExtraKeyChip("HOME", onClick = {
                            activeSession.writeBytes(KeyEncoder.encodeSpecialKey(SpecialKey.HOME))
                        })
                        // End
                        ExtraKeyChip("END", onClick = {
                            activeSession.writeBytes(KeyEncoder.encodeSpecialKey(SpecialKey.END))
                        })
                        // PgUp
                        ExtraKeyChip("PGUP", onClick = {
                            activeSession.writeBytes(KeyEncoder.encodeSpecialKey(SpecialKey.PAGE_UP))
                        })
                        // PgDown
                        ExtraKeyChip("PGDN", onClick = {
                            activeSession.writeBytes(KeyEncoder.encodeSpecialKey(SpecialKey.PAGE_DOWN))
                        })
                        // Basic symbols
                        listOf("/", "-", "|", "~", "_").forEach { s ->
                            ExtraKeyChip(s, onClick = {
                                activeSession.writeText(s)
                            })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one extra key as a compact monospace label on a rounded secondary-container surface. The
 * whole 32 dp-high surface is clickable, so it matches the height of the CTRL and ALT filter chips
 * in the same row. The caller supplies the action, which here writes the key's bytes or text to
 * the active session.
 */
@Composable
private fun ExtraKeyChip(label: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .height(32.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.secondaryContainer
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // The monospace font keeps symbol labels such as "|" and "~" at the same width, so
            // narrow characters still give chips of steady size.
            Text(
                text = label,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
    }
}
