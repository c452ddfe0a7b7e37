/*
 * Draws the home dashboard from the view model's state flows and sends each button press back to
 * the view model as a method call. The collected values choose what appears. The status card is
 * always shown. The quick-action row and SSH card appear only once the rootfs is installed. The
 * setup card appears while the rootfs is not installed, while a bootstrap is running, or after one
 * has failed. Three pieces of local state (mirror choice, dropdown open flag, dev-suite checkbox)
 * live only in this screen and reach the view model as arguments to initializeLinuxEnvironment.
 * StatusRow gives every label/value line the same layout.
 */
package dev.galdefen.linuxenv.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.galdefen.core.linux.rootfs.BootstrapPhase
import dev.galdefen.core.linux.rootfs.DebianMirror
import dev.galdefen.core.linux.rootfs.RootfsManager
import dev.galdefen.linuxenv.ui.MainViewModel

@Composable
fun HomeScreen(viewModel: MainViewModel) {
    // Each collectAsState reads the flow's current value and subscribes to it, so any new emission
    // recomposes this function and rebuilds every section from the latest values.
    val envStatus by viewModel.envStatus.collectAsState()
    val environmentRunning by viewModel.environmentRunning.collectAsState()
    val sshRunning by viewModel.sshRunning.collectAsState()
    val deviceIps by viewModel.deviceIpAddresses.collectAsState()
    val sessions by viewModel.sessions.collectAsState()
    val progress by viewModel.bootstrapProgress.collectAsState()
    val settings by viewModel.settings.collectAsState()
    
    val context = LocalContext.current
    // Keying remember on settings.mirror resets the local choice whenever the stored setting
    // changes; otherwise a pick from the dropdown lasts across recompositions without being
    // written back to settings. Example: the setting is A and the user picks B, so the button
    // shows B until settings.mirror becomes something other than A.
    var selectedMirror by remember(settings.mirror) { mutableStateOf(settings.mirror) }
    var mirrorExpanded by remember { mutableStateOf(false) }
    // Starts checked, and its value is passed straight through as the second argument of
    // initializeLinuxEnvironment.
    var installFullSuite by remember { mutableStateOf(true) }
    
    // Any phase other than the idle, completed and failed ones counts as an active bootstrap.
    // While one is active the mirror button, the checkbox and the install button are all disabled.
    val isBootstrapping = progress.phase != BootstrapPhase.IDLE && 
                          progress.phase != BootstrapPhase.COMPLETED && 
                          progress.phase != BootstrapPhase.FAILED

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Welcome Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "Galdefen Linux Workstation",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "PRoot + Debian Bookworm ARM64 (No Root)",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Both refreshes only ask the view model to update its state; the new values reach
            // this screen through the flows collected above.
            IconButton(onClick = { 
                viewModel.refreshEnvironmentStatus()
                viewModel.refreshDeviceIps()
            }) {
                Icon(Icons.Default.Refresh, "Refresh")
            }
        }

        // Status Overview Card
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Environment Overview", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                
                StatusRow("Distribution", envStatus.distroName)
                
                // Branch order sets precedence: "not installed" wins even if environmentRunning is
                // true. Example: installed, running and two sessions gives "Running (2
                // session(s))"; installed and not running gives "Stopped (Ready)".
                val statusText = when {
                    !envStatus.isInstalled -> "Not Initialized"
                    environmentRunning -> "Running (${sessions.size} session(s))"
                    else -> "Stopped (Ready)"
                }
                // Uses the same branch order as statusText so the text and its colour stay paired;
                // a new case must be added to both.
                val statusColor = when {
                    !envStatus.isInstalled -> MaterialTheme.colorScheme.error
                    environmentRunning -> Color(0xFF2EA043)
                    else -> MaterialTheme.colorScheme.primary
                }
                StatusRow("Status", statusText, statusColor)
                
                StatusRow("CPU Architecture", envStatus.architecture)
                // The raw byte count is turned into a readable size by RootfsManager.formatBytes
                // before display.
                StatusRow("Rootfs Disk Usage", RootfsManager.formatBytes(envStatus.rootfsSizeBytes))
                // Shows "0" whenever the rootfs is not installed, whatever installedPackageCount
                // holds.
                StatusRow("Installed Packages", if (envStatus.isInstalled) envStatus.installedPackageCount.toString() else "0")
                StatusRow("Default Shell", envStatus.defaultShell)
                // A fixed string, not read from envStatus.
                StatusRow("Shared Directory", "/storage/shared")
            }
        }

        // Quick actions
        if (envStatus.isInstalled) {
            // This row and the SSH card below exist only when envStatus.isInstalled is true, so
            // their actions are never offered before setup.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Calls the same view model method as the Start Environment button further down;
                // the two buttons differ only in icon and label.
                Button(
                    onClick = { viewModel.startLinuxAndOpenTerminal() },
                    modifier = Modifier.weight(1f)
                ) {
                    Icon(Icons.Default.Terminal, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Open Terminal")
                }
                // The second button switches between stopping and starting according to
                // environmentRunning.
                if (environmentRunning) {
                    OutlinedButton(
                        onClick = { viewModel.stopLinuxEnvironment() },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                    ) {
                        Icon(Icons.Default.Stop, null)
                        Spacer(Modifier.width(6.dp))
                        Text("Stop Environment")
                    }
                } else {
                    OutlinedButton(
                        onClick = { viewModel.startLinuxAndOpenTerminal() },
                        modifier = Modifier.weight(1f)
                    ) {
                        Icon(Icons.Default.PlayArrow, null)
                        Spacer(Modifier.width(6.dp))
                        Text("Start Environment")
                    }
                }
            }

            // SSH Connection Info Card
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("SSH Remote Access", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        // The port appears as a literal here, in the Port row and in sshCommand; a
                        // port change must update all three.
                        Text(
                            text = if (sshRunning) "Listening :2222" else "Stopped",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                            color = if (sshRunning) Color(0xFF2EA043) else MaterialTheme.colorScheme.error
                        )
                    }

                    StatusRow("Username / Password", "root / root")
                    StatusRow("Port", "2222")
                    // Lists every known address, comma-separated, or a fixed notice when the list
                    // is empty.
                    StatusRow("Device IP(s)", if (deviceIps.isEmpty()) "No active LAN IP" else deviceIps.joinToString(", "))

                    // Command string quick-copy
                    val ip = deviceIps.firstOrNull() ?: "<phone-ip>"
                    // The command targets only the first device address, or the placeholder text
                    // when none is known. With several addresses, the others appear only in the
                    // Device IP(s) row.
                    val sshCommand = "ssh -p 2222 root@$ip"
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF0D1117), RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = sshCommand,
                            color = Color(0xFFC9D1D9),
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace
                        )
                        // Copies the command string built in this composition as plain text
                        // through the platform clipboard service.
                        IconButton(onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("SSH Command", sshCommand))
                        }) {
                            Icon(Icons.Default.ContentCopy, "Copy", tint = Color(0xFFC9D1D9))
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The left button swaps between start and stop by sshRunning. The Refresh
                        // IP button beside it is shown in both cases.
                        if (sshRunning) {
                            OutlinedButton(onClick = { viewModel.stopSshServer() }, modifier = Modifier.weight(1f)) {
                                Text("Stop SSH")
                            }
                        } else {
                            Button(onClick = { viewModel.startSshServer() }, modifier = Modifier.weight(1f)) {
                                Text("Start SSH Server")
                            }
                        }
                        OutlinedButton(onClick = { viewModel.refreshDeviceIps() }, modifier = Modifier.weight(1f)) {
                            Text("Refresh IP")
                        }
                    }
                }
            }
        }

        // Bootstrapper / Onboarding Card
        if (!envStatus.isInstalled || isBootstrapping || progress.phase == BootstrapPhase.FAILED) {
            // The card is also shown when the rootfs is installed but the last bootstrap failed.
            // Example: isInstalled is true and the phase is FAILED, so the card appears below the
            // SSH card with the retry buttons.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("Debian ARM64 Rootfs Setup", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = "Downloads the official Debian 12 (Bookworm) ARM64 rootfs, verifies SHA-256 checksum, extracts userspace, and optionally installs gcc, g++, clang, cmake, python3, nodejs, git, vim, and openssh.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    
                    // Mirror selection
                    Box {
                        // Disabled during a bootstrap so the mirror cannot be changed while a run
                        // is in progress.
                        OutlinedButton(
                            onClick = { mirrorExpanded = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isBootstrapping
                        ) {
                            Text(selectedMirror.name)
                        }
                        DropdownMenu(expanded = mirrorExpanded, onDismissRequest = { mirrorExpanded = false }) {
                            // Offers every DebianMirror constant. Choosing one updates only
                            // selectedMirror and closes the menu, and the check icon marks the
                            // current choice.
                            DebianMirror.entries.forEach { mirror ->
                                DropdownMenuItem(
                                    text = { Text(mirror.name) },
                                    onClick = {
                                        selectedMirror = mirror
                                        mirrorExpanded = false
                                    },
                                    trailingIcon = { if (selectedMirror == mirror) Icon(Icons.Default.Check, null) }
                                )
                            }
                        }
                    }

                    // Package suite toggle
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Locked during a bootstrap, like the mirror button, so both arguments for
                        // initializeLinuxEnvironment stay fixed while a run is active.
                        Checkbox(
                            checked = installFullSuite,
                            onCheckedChange = { installFullSuite = it },
                            enabled = !isBootstrapping
                        )
                        Text(
                            "Install full dev suite (gcc, clang, cmake, python3, nodejs, git, vim, ssh)",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    // Progress pane
                    if (isBootstrapping || progress.phase == BootstrapPhase.FAILED) {
                        // The pane is shown during a run and after a failure, so on failure the
                        // bar still shows the last progressFraction next to the error-coloured
                        // message. The lambda form reads the fraction when the bar is drawn.
                        LinearProgressIndicator(
                            progress = { progress.progressFraction },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            text = progress.message,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (progress.phase == BootstrapPhase.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                        )
                        
                        // Diagnostics console stream logs
                        if (progress.logTail.isNotEmpty()) {
                            // The log box has a fixed 140dp height and its own scroll state, so
                            // long tails scroll inside it rather than stretching the page. Its
                            // scroll position is lost whenever the pane leaves composition.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(140.dp)
                                    .background(Color(0xFF0D1117), RoundedCornerShape(8.dp))
                                    .verticalScroll(rememberScrollState())
                                    .padding(8.dp)
                            ) {
                                progress.logTail.forEach { line ->
                                    Text(
                                        text = line,
                                        color = Color(0xFFC9D1D9),
                                        fontSize = 11.sp,
                                        fontFamily = FontFamily.Monospace
                                    )
                                }
                            }
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Starts setup with the current mirror and suite choice. This button
                        // passes true as the third argument, and the "Skip checksum" button passes
                        // false; that flag is the only argument that differs between them.
                        Button(
                            onClick = { viewModel.initializeLinuxEnvironment(selectedMirror, installFullSuite, true) },
                            modifier = Modifier.weight(1f),
                            enabled = !isBootstrapping
                        ) {
                            // After a failure the icon and label change to a retry, but the call
                            // is unchanged.
                            Icon(if (progress.phase == BootstrapPhase.FAILED) Icons.Default.Refresh else Icons.Default.Download, null)
                            Spacer(Modifier.width(6.dp))
                            Text(if (progress.phase == BootstrapPhase.FAILED) "Retry download & install" else "Download & Install Debian")
                        }
                        
                        // The "Skip checksum" alternative is offered only in the FAILED phase,
                        // never on a first install.
                        if (progress.phase == BootstrapPhase.FAILED) {
                            OutlinedButton(
                                onClick = { viewModel.initializeLinuxEnvironment(selectedMirror, installFullSuite, false) }
                            ) {
                                Text("Skip checksum")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one line with the label on the left and the value on the right, using SpaceBetween to
 * fill the width. Top alignment keeps both texts level with each other's first line if the value
 * wraps. The value colour defaults to the theme's onSurface, and callers pass a colour only to
 * flag a state.
 */
@Composable
private fun StatusRow(label: String, value: String, valueColor: Color = MaterialTheme.colorScheme.onSurface) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = value,
            color = valueColor,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
