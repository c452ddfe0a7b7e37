/*
 * Renders one apt package as a row, with its name, an optional version and an optional summary on
 * the left and action buttons on the right. Each button hands the package or its name to the view
 * model. The open button is always shown, followed by either remove or install depending on
 * isInstalled. Reading aptBusy.value during composition makes the row recompose whenever that
 * shared flag flips.
 */
package dev.galdefen.linuxenv.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.galdefen.core.linux.apt.AptPackageInfo
import dev.galdefen.linuxenv.ui.MainViewModel

/**
 * The ColumnScope receiver limits callers to a Column; the weight modifier below resolves against
 * the inner Row instead.
 */
@Composable
internal fun ColumnScope.PackageRow(
    viewModel: MainViewModel,
    pkg: AptPackageInfo,
    aptBusy: State<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width left after the icon buttons, so long names wrap
        // rather than pushing buttons off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(pkg.name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // An empty version or summary skips its Text entirely, leaving no blank line.
            if (pkg.version.isNotEmpty()) {
                Text(pkg.version, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary)
            }
            if (pkg.summary.isNotEmpty()) {
                Text(pkg.summary, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
        }

        // No enabled check here, so opening stays available even while an apt operation runs.
        IconButton(onClick = { viewModel.openPackageInLinkLevel(pkg) }) {
            Icon(Icons.Filled.OpenInNew, contentDescription = "Open in link (auto-install if missing)")
        }

        // Install/remove are disabled while an apt operation is running.
        if (pkg.isInstalled) {
            IconButton(
                onClick = { viewModel.runAptRemove(pkg.name) },
                enabled = !aptBusy.value,
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "Remove")
            }
        } else {
            IconButton(
                onClick = { viewModel.runAptInstall(pkg.name) },
                enabled = !aptBusy.value,
            ) {
                Icon(Icons.Filled.Download, contentDescription = "Install")
            }
        }
    }
}
