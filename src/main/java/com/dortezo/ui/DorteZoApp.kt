/*
 * Draws the app's single screen from one AppState snapshot and sends every user action out through
 * the UiActions callbacks, so nothing here changes app data itself. DorteZoApp picks the theme,
 * keeps the open page as local saved state and composes only that page, with the header and
 * navigation bar around it. Each page reads its slice of the state, and its confirm dialogs are
 * driven by remembered nullable holders that the cards set and the dialogs clear. The helpers at
 * the end turn items, byte counts and timestamps into display text.
 */
package com.dortezo.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortezo.model.AppSettings
import com.dortezo.model.AppState
import com.dortezo.model.InboxItem
import com.dortezo.model.ServerStatus
import com.dortezo.model.SharedItem
import com.dortezo.model.ThemeMode
import com.dortezo.model.TransferMode
import com.dortezo.transfer.FileSafety
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** The whole screen: theme from settings.theme, the page header, the message, the page and the navigation bar. */
@Composable
internal fun DorteZoApp(state: AppState, actions: UiActions) {
    // SYSTEM reads the device's dark setting during composition, so a change there recomposes with
    // the new value; LIGHT and DARK ignore the device.
    val dark = when (state.settings.theme) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Only the stock Material light and dark schemes are used.
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        // Saved across recreation, so a rotation keeps the open page.
        var page by rememberSaveable { mutableStateOf(Page.HOME) }
        Scaffold(
            topBar = {
                Column(Modifier.statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text("DorteZo", style = MaterialTheme.typography.titleLarge)
                    // The subtitle follows the selected page, so switching tabs also changes the
                    // header.
                    Text(page.subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
            bottomBar = {
                NavigationBar {
                    // Every Page entry gets a tab, in declaration order; the icon slot is an empty
                    // lambda, so only the label shows.
                    Page.entries.forEach { entry ->
                        NavigationBarItem(selected = page == entry, onClick = { page = entry }, icon = {}, label = { Text(entry.label) })
                    }
                }
            },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                // The card stays on screen until state.message becomes null; Dismiss only calls
                // actions.dismissMessage and does not clear anything here.
                state.message?.let { message ->
                    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) lets a long message wrap while the Dismiss button keeps
                            // its place at the end of the row.
                            Text(message, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            TextButton(onClick = actions.dismissMessage) { Text("Dismiss") }
                        }
                    }
                }
                // Only the selected page is composed. Most pages get just the list or settings
                // they show; HomePage and HistoryPage take the whole state.
                when (page) {
                    Page.HOME -> HomePage(state, actions)
                    Page.INBOX -> InboxPage(state.inbox, actions)
                    Page.SHARED -> SharedPage(state.shared, actions)
                    Page.HISTORY -> HistoryPage(state, actions)
                    Page.SETTINGS -> SettingsPage(state.settings, actions)
                }
            }
        }
    }
}

@Composable
private fun HomePage(state: AppState, actions: UiActions) {
    val server = state.server
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The enum name becomes a label, for example RUNNING gives "Running".
                    // Locale.ROOT keeps the lowercasing the same under every device language.
                    Text("Server: ${server.status.name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() }}", style = MaterialTheme.typography.titleMedium)
                    // Stopped and failed servers can be started; any other state can be stopped.
                    if (server.status == ServerStatus.STOPPED || server.status == ServerStatus.ERROR) {
                        Button(onClick = actions.startServer) { Text("Start server") }
                    } else {
                        // During STOPPING the button is shown but disabled, so a second stop
                        // cannot be sent while the first one is running.
                        OutlinedButton(onClick = actions.stopServer, enabled = server.status != ServerStatus.STOPPING) { Text("Stop server") }
                    }
                    // The address and its Copy, Share and Open buttons appear only while the
                    // server reports a URL.
                    server.url?.let { url ->
                        Text(url, style = MaterialTheme.typography.titleLarge)
                        Row {
                            TextButton(onClick = { actions.copyText(url) }) { Text("Copy") }
                            TextButton(onClick = { actions.shareUrl(url) }) { Text("Share") }
                            TextButton(onClick = { actions.openUrl(url) }) { Text("Open") }
                        }
                    }
                    // The PIN line shows only while the server has a session PIN.
                    server.pin?.let { Text("PIN: $it", style = MaterialTheme.typography.titleMedium) }
                    server.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
        item { Text("Devices", style = MaterialTheme.typography.titleMedium) }
        // On an empty list the placeholder is the only item, and the items call below adds
        // nothing.
        if (state.devices.isEmpty()) item { Text("No connected devices.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Rows are keyed by device id so each row keeps its identity as devices come and go;
        // LazyColumn requires these keys to be unique.
        items(state.devices, key = { it.id }, contentType = NullContentType) { device ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(device.name, style = MaterialTheme.typography.titleSmall)
                        Text("${device.address} · ${if (device.approved) "Connected" else "Waiting for approval"}", style = MaterialTheme.typography.bodySmall)
                    }
                    // Approve is offered only to devices still waiting; Disconnect is offered to
                    // every device.
                    if (!device.approved) TextButton(onClick = { actions.approveDevice(device.id) }) { Text("Approve") }
                    TextButton(onClick = { actions.disconnectDevice(device.id) }) { Text("Disconnect") }
                }
            }
        }
        item { Text("Transfers", style = MaterialTheme.typography.titleMedium) }
        if (server.transfers.isEmpty()) item { Text("No active transfers.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(server.transfers, key = { it.id }, contentType = NullContentType) { transfer ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(transfer.title, style = MaterialTheme.typography.titleSmall)
                    // An unknown total shows an empty bar rather than a guess.
                    val total = transfer.total
                    // The lambda form is read when the bar draws. With bytes 512 and total 2048
                    // the bar shows 0.25, bytes past the total clamp to 1, and a null or zero
                    // total shows 0 instead of dividing by zero.
                    LinearProgressIndicator(progress = { if (total != null && total > 0) (transfer.bytes.toFloat() / total).coerceIn(0f, 1f) else 0f }, modifier = Modifier.fillMaxWidth())
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // For example "1.5 KB of 3.0 KB", or "1.5 KB of unknown size" when the
                        // total is null.
                        Text("${formatBytes(transfer.bytes)} of ${total?.let(::formatBytes) ?: "unknown size"}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { actions.cancelTransfer(transfer.id) }) { Text("Cancel") }
                    }
                }
            }
        }
    }
}

@Composable
private fun InboxPage(inbox: List<InboxItem>, actions: UiActions) {
    // The cards write these; the dialogs below read them.
    val details = remember { mutableStateOf<InboxItem?>(null) }
    // Null means no dialog. Plain remember, not rememberSaveable, so an open dialog closes when
    // the activity is recreated.
    val deleting = remember { mutableStateOf<InboxItem?>(null) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (inbox.isEmpty()) item { Text("Nothing received yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Each card gets both dialog holders along with the item and the actions.
        items(inbox, key = { it.id }, contentType = NullContentType) { item ->
            Card(Modifier.fillMaxWidth()) { with(InboxItemCardContent(item, actions, details, deleting)) { this@Card.invoke() } }
        }
    }
    // A tap outside the dialog and the Close button both clear the holder, which removes the
    // dialog.
    details.value?.let { item ->
        AlertDialog(
            onDismissRequest = { details.value = null },
            confirmButton = { TextButton(onClick = { details.value = null }) { Text("Close") } },
            title = { Text(item.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Type: ${item.mime}")
                    Text("Size: ${formatBytes(item.size)}")
                    // createdAt is read as epoch milliseconds and shown through formatDate.
                    Text("Received: ${formatDate(item.createdAt)}")
                    item.uri?.let { Text("Location: $it") }
                }
            },
        )
    }
    // Delete clears the holder before calling deleteInbox, so the dialog closes at once and the
    // whole item, not just its id, is handed on.
    deleting.value?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = { TextButton(onClick = { deleting.value = null; actions.deleteInbox(item) }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Keep") } },
            title = { Text("Delete ${item.title}?") },
            text = { Text("The item is removed from the Inbox and from this device.") },
        )
    }
}

@Composable
private fun SharedPage(shared: List<SharedItem>, actions: UiActions) {
    // The shared item awaiting confirmation to stop sharing; null hides the dialog.
    val removing = remember { mutableStateOf<SharedItem?>(null) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = actions.addFiles) { Text("Add files") }
                OutlinedButton(onClick = actions.addFolder) { Text("Add folder") }
            }
        }
        if (shared.isEmpty()) item { Text("Nothing shared yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(shared, key = { it.id }, contentType = NullContentType) { item ->
            Card(Modifier.fillMaxWidth()) { SharedItemCardContent(item, actions, removing).invoke(this) }
        }
    }
    // Only the id goes to removeShared; the name is used just in the dialog's title.
    removing.value?.let { item ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = { TextButton(onClick = { removing.value = null; actions.removeShared(item.id) }) { Text("Stop sharing") } },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("Keep") } },
            title = { Text("Stop sharing ${item.name}?") },
            text = { Text("The original stays on this device; browsers can no longer download it.") },
        )
    }
}

@Composable
private fun HistoryPage(state: AppState, actions: UiActions) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${state.history.size} records", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The button is disabled while there is nothing to clear.
                TextButton(onClick = actions.clearHistory, enabled = state.history.isNotEmpty()) { Text("Clear history") }
            }
        }
        // There is no empty placeholder here; on an empty history only the header with "0 records"
        // shows.
        items(state.history, key = { it.id }, contentType = NullContentType) { record ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(record.title, style = MaterialTheme.typography.titleSmall)
                    Text("${record.direction} · ${record.status} · ${formatBytes(record.size)}", style = MaterialTheme.typography.bodySmall)
                    Text("${formatDate(record.timestamp)} · ${record.source}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

@Composable
private fun SettingsPage(settings: AppSettings, actions: UiActions) {
    // Every change goes through updateSettings, whose validation reports a refused value as the message.
    val update = actions.updateSettings
    // The settings can be taller than the screen, so the column scrolls. The padding comes after
    // verticalScroll, so it scrolls with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Typed text is kept until saved; a non-number becomes 0, which validation refuses.
        var port by rememberSaveable(settings.port) { mutableStateOf(settings.port.toString()) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(port, { port = it }, Modifier.weight(1f), label = { Text("Port") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            // For example " 8080 " saves 8080, while "80a" or an empty field sends 0.
            TextButton(onClick = { update(settings.copy(port = port.trim().toIntOrNull() ?: 0)) }) { Text("Save port") }
        }
        // Same pattern as the port field, keyed on maxUploadMb so a saved limit replaces the typed
        // text.
        var limit by rememberSaveable(settings.maxUploadMb) { mutableStateOf(settings.maxUploadMb.toString()) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(limit, { limit = it }, Modifier.weight(1f), label = { Text("Upload limit (MiB)") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            // toLongOrNull matches the Long type of maxUploadMb; text that does not parse sends 0
            // again.
            TextButton(onClick = { update(settings.copy(maxUploadMb = limit.trim().toLongOrNull() ?: 0)) }) { Text("Save limit") }
        }
        Text("Mode", style = MaterialTheme.typography.titleSmall)
        Row {
            // Each choice sends a full copy of the settings with one field changed, so the other
            // values are passed back unchanged.
            Choice("Receive only", settings.mode == TransferMode.RECEIVE_ONLY) { update(settings.copy(mode = TransferMode.RECEIVE_ONLY)) }
            Choice("Send & receive", settings.mode == TransferMode.SEND_RECEIVE) { update(settings.copy(mode = TransferMode.SEND_RECEIVE)) }
        }
        // Switches apply as soon as they are toggled; unlike the number fields they have no save
        // button.
        LabeledSwitch("Keep running in background", settings.backgroundEnabled) { update(settings.copy(backgroundEnabled = it)) }
        LabeledSwitch("Ask to approve connections", settings.connectionApproval) { update(settings.copy(connectionApproval = it)) }
        LabeledSwitch("Require a session PIN", settings.pinEnabled) { update(settings.copy(pinEnabled = it)) }
        Text("Auto-stop when idle", style = MaterialTheme.typography.titleSmall)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // A fixed set of durations where 0 is shown as "Never". A stored value outside this
            // list leaves no choice selected.
            listOf(0, 5, 15, 30, 60).forEach { minutes ->
                Choice(if (minutes == 0) "Never" else "$minutes min", settings.autoStopMinutes == minutes) { update(settings.copy(autoStopMinutes = minutes)) }
            }
        }
        Text("Theme", style = MaterialTheme.typography.titleSmall)
        Row {
            // One choice per ThemeMode entry, labelled from the enum name, for example DARK gives
            // "Dark".
            ThemeMode.entries.forEach { mode ->
                Choice(mode.name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() }, settings.theme == mode) { update(settings.copy(theme = mode)) }
            }
        }
        Text("Inbox location", style = MaterialTheme.typography.titleSmall)
        // A null tree URI means the default location is in use.
        Text(settings.inboxTreeUri ?: "App-private Inbox", style = MaterialTheme.typography.bodySmall)
        Row {
            TextButton(onClick = actions.chooseInboxLocation) { Text("Choose folder") }
            // Use default is disabled while the default location is already in use.
            TextButton(onClick = actions.resetInboxLocation, enabled = settings.inboxTreeUri != null) { Text("Use default") }
        }
    }
}

/** A radio choice whose whole row, label included, is the click target. */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row handles the click and carries the radio button role, so the RadioButton's
    // onClick is null and each click is handled once.
    Row(Modifier.selectable(selected, onClick = onClick, role = Role.RadioButton).padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}

/** A switch with its label as visible text and as the switch's content description. */
@Composable
private fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The label is also given as the switch's content description, so a screen reader names
        // the switch itself.
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.semantics { contentDescription = label })
    }
}

/** The small type label at the start of each card. */
@Composable
internal fun TypeBadge(label: String) {
    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(label, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** Texts are "Link" or "Text"; files are named by the first part of their MIME type. */
internal fun category(item: InboxItem): String = when {
    // Text is checked first, so a text item is never sorted by its MIME type.
    item.text != null -> if (FileSafety.isWebUrl(item.text)) "Link" else "Text"
    item.mime.startsWith("image/") -> "Image"
    item.mime.startsWith("video/") -> "Video"
    item.mime.startsWith("audio/") -> "Audio"
    // Only an exact match counts; for example a MIME type with added parameters falls through to
    // "File".
    item.mime == "application/pdf" -> "PDF"
    else -> "File"
}

/** 1023 gives "1023 B", 1536 gives "1.5 KB"; units step by 1024. */
internal fun formatBytes(bytes: Long): String {
    // Values below 1024 are printed as whole bytes with no decimal.
    if (bytes < 1024) return "$bytes B"
    var value = bytes / 1024.0
    var unit = 0
    // Stops at TB: 1536 gives 1.5 KB, and 5 × 1024⁵ bytes stop at unit 3 as "5120.0 TB".
    while (value >= 1024 && unit < 3) { value /= 1024; unit++ }
    // Locale.getDefault sets the decimal separator, so a German device shows "1,5 KB".
    return String.format(Locale.getDefault(), "%.1f %s", value, listOf("KB", "MB", "GB", "TB")[unit])
}

/**
 * Medium date and short time in the default locale and time zone, with a new formatter made for
 * each call.
 */
internal fun formatDate(millis: Long): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))
