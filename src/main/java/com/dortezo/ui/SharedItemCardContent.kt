/*
 * Renders the body of one shared item's card: a type badge, the name with a details line, an
 * enable switch, and Open / Share and Remove buttons. The scope passed to invoke is not used,
 * because the content is laid out in its own Column. Opening and toggling go straight to
 * UiActions. Removing only records the item in the shared removing state.
 */
package com.dortezo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortezo.model.SharedItem

/** The body lambda of the per-item LazyColumn card. */
internal class SharedItemCardContent(
    private val item: SharedItem,
    private val actions: UiActions,
    private val removing: MutableState<SharedItem?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Outer column: 16dp padding and 8dp between the header row and the button row.
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                TypeBadge(if (item.isFolder) "Folder" else "File")
                // weight(1f) lets the text take whatever width the badge and switch leave, so a
                // long name shortens instead of pushing the switch out of the row.
                Column(Modifier.weight(1f)) {
                    Text(item.name, style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    // Folders get fixed text with no size or MIME type. Files show
                    // formatBytes(item.size), then the MIME type.
                    Text(if (item.isFolder) "Folder · includes accessible files" else "${formatBytes(item.size)} · ${item.mime}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Checked state comes only from item.enabled; toggling calls setSharedEnabled, and the
                // switch moves only when an updated item arrives.
                Switch(checked = item.enabled, onCheckedChange = { enabled -> actions.setSharedEnabled(item.id, enabled) }, modifier = Modifier.semantics {
                    // The switch shows no text, so this label gives screen readers the item's
                    // name.
                    contentDescription = "Share ${item.name}"
                })
            }
            Row {
                TextButton(onClick = { actions.openShared(item) }) { Text("Open / Share") }
                // Makes no call to actions: it only stores this item in removing.value.
                TextButton(onClick = { removing.value = item }) { Text("Remove") }
            }
        }
    }
}
