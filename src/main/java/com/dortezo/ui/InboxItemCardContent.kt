/*
 * Renders the body of one inbox item's card: a header with a type badge, title and a metadata
 * line, an optional text preview, and a horizontally scrolling row of action buttons. Open, copy,
 * web and share buttons call into UiActions directly, while the details and delete buttons only
 * write the item into the two state holders supplied by the caller.
 */
package com.dortezo.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dortezo.model.InboxItem
import com.dortezo.transfer.FileSafety.isWebUrl

/**
 * The details and deleting holders are shared with the caller; this class only ever sets them to
 * its own item and never clears them.
 */
internal class InboxItemCardContent(
    private val item: InboxItem,
    private val actions: UiActions,
    private val details: MutableState<InboxItem?>,
    private val deleting: MutableState<InboxItem?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // category(item) is computed here and again in the metadata line, so the badge and
                // the text show the same label.
                TypeBadge(category(item))
                // weight(1f) gives the title column whatever width the badge leaves, so long
                // titles wrap and ellipsize instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Text(item.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text("${category(item)} · ${formatBytes(item.size)} · ${formatDate(item.createdAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The preview appears only when the item has text, and is cut to four lines with an
            // ellipsis.
            item.text?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Horizontal scrolling keeps all buttons on one line even when they are wider than the
            // card.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Each handler is remembered with actions and item as keys, so it is rebuilt only
                // when either changes; the open button needs a uri.
                if (item.uri != null) TextButton(onClick = remember(actions, item) { { actions.openInbox(item) } }) { Text("打开") }
                if (item.text != null) {
                    TextButton(onClick = remember(actions, item) { { actions.copyText(item.text) } }) { Text("复制") }
                    // The web button appears only when isWebUrl accepts the text.
                    if (isWebUrl(item.text)) TextButton(onClick = remember(actions, item) { { actions.openUrl(item.text) } }) { Text("网页") }
                }
                TextButton(onClick = remember(actions, item) { { actions.shareInbox(item) } }) { Text("转发") }
                TextButton(onClick = remember(item) { { details.value = item } }) { Text("详情") }
                TextButton(onClick = remember(item) { { deleting.value = item } }) { Text("删除") }
            }
        }
    }
}
