package dev.galdefen.linuxenv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.galdefen.core.linux.apt.AptPackageInfo
import dev.galdefen.linuxenv.ui.MainViewModel

@Composable
fun PackagesScreen(viewModel: MainViewModel) {
    val installed by viewModel.installedPackages.collectAsState()
    val results by viewModel.searchPackages.collectAsState()
    val logs by viewModel.aptLogs.collectAsState()
    val details by viewModel.packageDetails.collectAsState()
    // Kept as State: PackageRow reads it as one.
    val aptBusy = viewModel.aptBusy.collectAsState()
    var query by remember { mutableStateOf("") }
    var debPath by remember { mutableStateOf("") }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("APT Package Manager", style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        IconButton(onClick = { viewModel.refreshInstalledPackages() }, enabled = !aptBusy.value) {
                            Icon(Icons.Default.Refresh, "Refresh")
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        val pad = PaddingValues(horizontal = 8.dp)
                        val mod = Modifier.weight(1f)
                        Button({ viewModel.runAptUpdate() }, mod, !aptBusy.value, contentPadding = pad) { Text("Update") }
                        Button({ viewModel.runAptUpgrade() }, mod, !aptBusy.value, contentPadding = pad) { Text("Upgrade") }
                        OutlinedButton({ viewModel.runAptAutoremove() }, mod, !aptBusy.value, contentPadding = pad) { Text("Autoremove") }
                    }
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        label = { Text("Search packages") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        trailingIcon = {
                            IconButton(onClick = { viewModel.searchAptPackages(query.trim()) },
                                enabled = query.isNotBlank() && !aptBusy.value) {
                                Icon(Icons.Default.Search, "Search")
                            }
                        }
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(
                            value = debPath,
                            onValueChange = { debPath = it },
                            label = { Text("Guest path of a .deb") },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )
                        Button(onClick = { viewModel.runDpkgInstallDeb(debPath.trim()) },
                            enabled = debPath.isNotBlank() && !aptBusy.value) { Text("dpkg -i") }
                    }
                    if (aptBusy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    if (logs.isNotEmpty()) LogPane(logs)
                }
            }
        }
        if (results.isNotEmpty()) {
            item { SectionTitle("Search results (${results.size})") }
            items(results) { PackageCard(viewModel, it, aptBusy) }
        }
        item { SectionTitle("Installed (${installed.size})") }
        items(installed) { PackageCard(viewModel, it, aptBusy) }
    }

    details?.let { (name, text) ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissPackageDetails() },
            confirmButton = { TextButton(onClick = { viewModel.dismissPackageDetails() }) { Text("Close") } },
            title = { Text(name) },
            text = {
                Text(text, fontFamily = FontFamily.Monospace, fontSize = 11.sp,
                    modifier = Modifier.verticalScroll(rememberScrollState()))
            }
        )
    }
}

/** Clicking the card (outside its buttons) shows the package's details. */
@Composable
private fun PackageCard(viewModel: MainViewModel, pkg: AptPackageInfo, aptBusy: State<Boolean>) {
    Card(onClick = { viewModel.showAptPackageDetails(pkg.name) }, modifier = Modifier.fillMaxWidth()) {
        Column { PackageRow(viewModel, pkg, aptBusy) }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 6.dp))
}

/** Dark monospace console, shared with the Environment screen's runtime log. */
@Composable
internal fun LogPane(lines: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 220.dp)
            .background(Color(0xFF0D1117), RoundedCornerShape(8.dp))
            .verticalScroll(rememberScrollState())
            .padding(8.dp)
    ) {
        lines.forEach { Text(it, color = Color(0xFFC9D1D9), fontSize = 11.sp, fontFamily = FontFamily.Monospace) }
    }
}
