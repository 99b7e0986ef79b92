/*
 * Stores the app settings in a Preferences DataStore and exposes them as a Flow that cleans every
 * value it reads. Each read maps the stored keys onto AppSettings. Missing or out-of-range values
 * fall back to defaults, and an IOException from the store is read as empty preferences, so every
 * field takes its default. Writes go through update, which validates the settings before changing
 * any key in a single edit.
 */
package com.dortezo.settings

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dortezo.model.AppSettings
import com.dortezo.model.ThemeMode
import com.dortezo.model.TransferMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import java.io.IOException

/**
 * The delegate keeps one DataStore per process for this file name, so every Context reaches the
 * same store.
 */
internal val Context.dorteZoSettings by preferencesDataStore("dortezo_settings")

/** DataStore-backed app settings. */
class SettingsRepository(context: Context) {
    private val store = context.applicationContext.dorteZoSettings
    private companion object {
        val PORT = intPreferencesKey("port")
        val MODE = stringPreferencesKey("mode")
        val BACKGROUND = booleanPreferencesKey("background")
        val AUTO_STOP = intPreferencesKey("auto_stop")
        val MAX_UPLOAD = longPreferencesKey("max_upload_mb")
        val INBOX_TREE = stringPreferencesKey("inbox_tree")
        val APPROVAL = booleanPreferencesKey("approval")
        val PIN = booleanPreferencesKey("pin_enabled")
        val THEME = stringPreferencesKey("theme")
    }

    // Matching is exact and case-sensitive on the constant name, so a null or unknown string gives
    // the fallback.
    private inline fun <reified T : Enum<T>> enumValueOrDefault(value: String?, fallback: T): T =
        enumValues<T>().firstOrNull { it.name == value } ?: fallback

    // For example, a stored port of 80 becomes 1024, and an auto-stop of 10 is not in the allowed
    // set, so it becomes 0.
    val settings: Flow<AppSettings> = store.data
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
        .map { p: Preferences ->
            // Re-sanitize on every read against malformed stored values.
            val safe = AppSettings(
                port = (p[PORT] ?: 8080).coerceIn(1024, 65535),
                mode = enumValueOrDefault(p[MODE], TransferMode.RECEIVE_ONLY),
                backgroundEnabled = p[BACKGROUND] ?: false, autoStopMinutes = (p[AUTO_STOP] ?: 0).takeIf { it in setOf(0, 5, 15, 30, 60) } ?: 0,
                maxUploadMb = (p[MAX_UPLOAD] ?: 2048L).coerceIn(1L, 1048576L), inboxTreeUri = p[INBOX_TREE], connectionApproval = p[APPROVAL] ?: true,
                pinEnabled = p[PIN] ?: false, theme = enumValueOrDefault(p[THEME], ThemeMode.SYSTEM)
            )
            // At least one incoming connection gate must always remain enabled.
            if (!safe.connectionApproval && !safe.pinEnabled) safe.copy(connectionApproval = true) else safe
        }

    // If validate throws, the edit never starts and nothing is written.
    suspend fun update(value: AppSettings) { SettingsValidation.validate(value); store.edit { p ->
        p[PORT] = value.port; p[MODE] = value.mode.name; p[BACKGROUND] = value.backgroundEnabled; p[AUTO_STOP] = value.autoStopMinutes
        // A null inbox URI removes the key, so a later read yields null rather than an old value.
        p[MAX_UPLOAD] = value.maxUploadMb; value.inboxTreeUri?.let { p[INBOX_TREE] = it } ?: p.remove(INBOX_TREE); p[APPROVAL] = value.connectionApproval
        p[PIN] = value.pinEnabled; p[THEME] = value.theme.name
    } }
}
