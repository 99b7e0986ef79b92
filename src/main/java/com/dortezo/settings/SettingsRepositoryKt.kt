@file:JvmName("SettingsRepositoryKt")

package com.dortezo.settings

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The file name is persisted, and only one DataStore may own it per process.
 */
internal val Context.dorteZoSettings by preferencesDataStore("dortezo_settings")
