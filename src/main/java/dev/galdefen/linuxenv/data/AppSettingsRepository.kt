/*
 * Holds one AppSettings value in a StateFlow that is loaded from a JSON file when the repository
 * is built. update applies a caller's transform, publishes the result to collectors, then rewrites
 * the whole file.
 */
package dev.galdefen.linuxenv.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Persists user-editable app settings as JSON in the app's files directory.
 */
class AppSettingsRepository(context: Context) {
    private val prefsFile = File(context.filesDir, "galdefen_settings.json")
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    /**
     * The file is read during construction, so the first collector already sees the stored value.
     */
    private val _settings = MutableStateFlow(loadFromDisk())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private fun loadFromDisk(): AppSettings {
        if (!prefsFile.exists()) return AppSettings()
        // A malformed or unreadable file falls back to default AppSettings instead of throwing.
        return runCatching {
            json.decodeFromString(AppSettings.serializer(), prefsFile.readText())
        }.getOrElse { AppSettings() }
    }

    fun update(transform: (AppSettings) -> AppSettings) {
        val next = transform(_settings.value)
        _settings.value = next
        // Write failures are swallowed, so the in-memory value can run ahead of the file until a
        // later write succeeds.
        runCatching {
            prefsFile.writeText(json.encodeToString(AppSettings.serializer(), next))
        }
    }
}
