/*
 * Bundles the callbacks that screens call for user actions, so the UI can start the server, change
 * settings and manage inbox, shared items and devices without holding their implementations.
 */
package com.dortezo.ui

import com.dortezo.model.AppSettings
import com.dortezo.model.InboxItem
import com.dortezo.model.SharedItem

/**
 * Each field is a plain function value. The class keeps no state and does no work itself.
 */
internal class UiActions(
    val startServer: () -> Unit,
    val stopServer: () -> Unit,
    val updateSettings: (AppSettings) -> Unit,
    val addFiles: () -> Unit,
    val addFolder: () -> Unit,
    val chooseInboxLocation: () -> Unit,
    val resetInboxLocation: () -> Unit,
    val removeShared: (String) -> Unit,
    val setSharedEnabled: (String, Boolean) -> Unit,
    val openInbox: (InboxItem) -> Unit,
    val shareInbox: (InboxItem) -> Unit,
    val copyText: (String) -> Unit,
    val openUrl: (String) -> Unit,
    val deleteInbox: (InboxItem) -> Unit,
    val clearHistory: () -> Unit,
    val approveDevice: (String) -> Unit,
    val disconnectDevice: (String) -> Unit,
    val cancelTransfer: (String) -> Unit,
    val shareUrl: (String) -> Unit,
    val dismissMessage: () -> Unit,
    val openShared: (SharedItem) -> Unit,
)
