/*
 * Immutable bundle of configurable options, each with a default value.
 */
package com.dortezo.model

/**
 * A fresh instance uses port 8080, receive-only mode, connection approval on and a 2048 MB upload
 * limit.
 */
data class AppSettings(
    val port: Int = 8080,
    val mode: TransferMode = TransferMode.RECEIVE_ONLY,
    val backgroundEnabled: Boolean = false,
    val autoStopMinutes: Int = 0,
    val maxUploadMb: Long = 2048,
    val inboxTreeUri: String? = null,
    val connectionApproval: Boolean = true,
    val pinEnabled: Boolean = false,
    val theme: ThemeMode = ThemeMode.SYSTEM
)
