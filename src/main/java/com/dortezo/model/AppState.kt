/*
 * One immutable snapshot of app-wide state, where every list starts empty and message starts null.
 */
package com.dortezo.model

data class AppState(
    val settings: AppSettings = AppSettings(),
    val server: ServerState = ServerState(),
    val inbox: List<InboxItem> = emptyList(),
    val shared: List<SharedItem> = emptyList(),
    val history: List<TransferRecord> = emptyList(),
    val devices: List<DeviceSession> = emptyList(),
    val message: String? = null
)
