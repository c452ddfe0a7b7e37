/*
 * Shows four cards for managing the Linux environment. They hold a process list with TERM and KILL
 * buttons, the rootfs backups with create and restore, maintenance actions, and the runtime log.
 * All data comes from MainViewModel state flows collected here, and each button only forwards to a
 * view model method. The only local state is confirmDelete, which keeps deleteLinuxEnvironment
 * behind an AlertDialog. CardHeader places a title on the left and an action on the right for the
 * first two cards.
 */
package dev.galdefen.linuxenv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.galdefen.core.linux.rootfs.RootfsManager
import dev.galdefen.linuxenv.ui.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun EnvironmentScreen(viewModel: MainViewModel) {
    // Each flow is collected on its own, so an update to one list recomposes this screen with the
    // latest value of all three.
    val processes by viewModel.processes.collectAsState()
    val backups by viewModel.backups.collectAsState()
    val logs by viewModel.runtimeLogs.collectAsState()
    // Held with remember, so it survives recomposition but not a configuration change, which
    // closes the dialog.
    var confirmDelete by remember { mutableStateOf(false) }
    // Remembered so the formatter is built once. The fixed pattern and Locale.US give the same
    // date layout on every device.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US) }

    // The whole column scrolls, and each list is built in full with forEach, not lazily.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Processes
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The count in the title comes from the current list, so it changes after a
                // refresh.
                CardHeader("Processes (${processes.size})") {
                    IconButton(onClick = { viewModel.refreshProcesses() }) { Icon(Icons.Default.Refresh, "Refresh") }
                }
                // The hint only tells the user to start the environment and refresh; it is shown
                // whenever the list is empty.
                if (processes.isEmpty()) {
                    Text("No processes listed. Start the environment and refresh.", style = MaterialTheme.typography.bodySmall)
                }
                processes.forEach { p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("${p.pid}  ${p.command}", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium)
                            // maxLines = 1 keeps long argument lists from making a row taller.
                            Text("ppid ${p.ppid} · ${p.state} · ${p.args}", style = MaterialTheme.typography.bodySmall, maxLines = 1)
                        }
                        // TERM passes false and KILL passes true as the second argument, with the
                        // same pid.
                        TextButton(onClick = { viewModel.killProcess(p.pid, false) }) { Text("TERM") }
                        TextButton(
                            onClick = { viewModel.killProcess(p.pid, true) },
                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        ) { Text("KILL") }
                    }
                }
            }
        }

        // Backups
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CardHeader("Rootfs Backups") {
                    Button(onClick = { viewModel.createBackup() }) {
                        Icon(Icons.Default.Backup, null)
                        Spacer(Modifier.width(6.dp))
                        Text("Create")
                    }
                }
                // The empty hint and the loop exclude each other, since forEach draws nothing for
                // an empty list.
                if (backups.isEmpty()) Text("No backups yet.", style = MaterialTheme.typography.bodySmall)
                backups.forEach { file ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(file.name, fontWeight = FontWeight.Medium, maxLines = 1)
                            Text(
                                "${RootfsManager.formatBytes(file.length())} · ${dateFormat.format(Date(file.lastModified()))}",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Restore calls the view model directly, with no confirmation step, unlike
                        // Delete.
                        OutlinedButton(onClick = { viewModel.restoreBackup(file) }) { Text("Restore") }
                    }
                }
            }
        }

        // Maintenance
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Maintenance", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // weight(1f) on both buttons splits the row evenly between them.
                    OutlinedButton(onClick = { viewModel.cleanCache() }, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Default.CleaningServices, null)
                        Spacer(Modifier.width(6.dp))
                        Text("Clean cache")
                    }
                    // This button only opens the dialog; the deletion itself runs from the
                    // dialog's confirm button.
                    Button(
                        onClick = { confirmDelete = true },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) {
                        Icon(Icons.Default.DeleteForever, null)
                        Spacer(Modifier.width(6.dp))
                        Text("Delete")
                    }
                }
            }
        }

        // Runtime log
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Runtime Log", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // Receives the collected log list, so it redraws whenever runtimeLogs changes.
                LogPane(logs)
            }
        }
    }

    // The dialog sits outside the scrolling column so it appears over the screen. Confirming
    // clears the flag first, so the dialog closes before deleteLinuxEnvironment runs.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete Linux environment?") },
            text = { Text("The Debian rootfs and everything installed in it are removed. Backups are kept.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    viewModel.deleteLinuxEnvironment()
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } }
        )
    }
}

@Composable
private fun CardHeader(title: String, action: @Composable () -> Unit) {
    // SpaceBetween pushes the action to the right edge whatever the title's length.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        action()
    }
}
