/*
 * Hosts the whole UI in one activity. onCreate sets Compose content that reads the settings flow
 * of the shared MainViewModel to choose a dark or light Material colour scheme. MainContent builds
 * a Scaffold with one bottom-bar item per NavTab entry. Its body shows an optional dismissible
 * banner above the selected tab's screen. The selected tab and the banner live in view model state
 * flows: a click calls selectTab or clearBanner, and the UI redraws from the flow, not from local
 * state.
 */
package dev.galdefen.linuxenv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.galdefen.linuxenv.ui.MainViewModel
import dev.galdefen.linuxenv.ui.NavTab
import dev.galdefen.linuxenv.ui.screens.EnvironmentScreen
import dev.galdefen.linuxenv.ui.screens.FilesScreen
import dev.galdefen.linuxenv.ui.screens.HomeScreen
import dev.galdefen.linuxenv.ui.screens.PackagesScreen
import dev.galdefen.linuxenv.ui.screens.SettingsScreen
import dev.galdefen.linuxenv.ui.terminal.TerminalScreen

/**
 * Single activity: a bottom bar of the [NavTab] tabs, the selected tab's screen and the status
 * banner, themed from the dark theme setting.
 */
class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes the view model to this activity so it outlives configuration changes;
     * every screen receives this same instance.
     */
    val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Collecting the settings here recomposes the theme whenever the dark theme setting
            // changes.
            val settings by viewModel.settings.collectAsState()
            MaterialTheme(colorScheme = if (settings.darkTheme) darkColorScheme() else lightColorScheme()) {
                MainContent(viewModel)
            }
        }
    }
}

/**
 * The exhaustive when over the enum means a new NavTab entry does not compile until it is given an
 * icon.
 */
private fun NavTab.icon(): ImageVector = when (this) {
    NavTab.HOME -> Icons.Filled.Home
    NavTab.TERMINAL -> Icons.Filled.Terminal
    NavTab.FILES -> Icons.Filled.Folder
    NavTab.PACKAGES -> Icons.Filled.Apps
    NavTab.ENVIRONMENT -> Icons.Filled.Memory
    NavTab.SETTINGS -> Icons.Filled.Settings
}

@Composable
private fun MainContent(viewModel: MainViewModel) {
    // Both values are collected from view model flows, so a change from any screen recomposes this
    // layout.
    val selectedTab by viewModel.selectedTab.collectAsState()
    val banner by viewModel.statusBanner.collectAsState()
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The order of NavTab.entries sets the order of the bar items.
                NavTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == selectedTab,
                        onClick = { viewModel.selectTab(tab) },
                        icon = { Icon(tab.icon(), contentDescription = tab.label) },
                        label = { Text(tab.label, fontSize = 10.sp, softWrap = false, overflow = TextOverflow.Visible) }
                    )
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // A null banner shows no card at all, so the screen below moves up.
            banner?.let { message ->
                Card(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(message, modifier = Modifier.weight(1f).padding(12.dp))
                        IconButton(onClick = { viewModel.clearBanner() }) {
                            Icon(Icons.Filled.Close, contentDescription = "Dismiss")
                        }
                    }
                }
            }
            // weight(1f) gives the selected screen all the height left under the banner.
            Box(modifier = Modifier.weight(1f)) {
                // Only the selected tab's screen is composed; switching tabs removes the others
                // from composition.
                when (selectedTab) {
                    NavTab.HOME -> HomeScreen(viewModel)
                    NavTab.TERMINAL -> TerminalScreen(viewModel)
                    NavTab.FILES -> FilesScreen(viewModel)
                    NavTab.PACKAGES -> PackagesScreen(viewModel)
                    NavTab.ENVIRONMENT -> EnvironmentScreen(viewModel)
                    NavTab.SETTINGS -> SettingsScreen(viewModel)
                }
            }
        }
    }
}
