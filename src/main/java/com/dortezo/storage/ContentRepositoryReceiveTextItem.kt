/*
 * Stores an incoming text as an inbox item: it validates the text, builds an InboxItem titled by
 * its first non-blank line, and commits it through completeTextReceive. If anything fails or is
 * cancelled and the item was not stored, it writes a Received transfer record marked Cancelled or
 * Failed, then rethrows.
 */
package com.dortezo.storage

import com.dortezo.model.InboxItem
import com.dortezo.model.TransferRecord
import com.dortezo.transfer.FileSafety
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun ContentRepository.receiveTextItem(text: String, source: String): InboxItem {
        // The same id is used for the item and any failure record, so the catch block can look up
        // whether this item was stored.
        val id = UUID.randomUUID().toString()
        var committed = false
        try {
            FileSafety.validateText(text)
            val isUrl = FileSafety.isWebUrl(text)
            // Example: "\n  hello world \n" gives "hello world"; text with only blank lines gets
            // "Text"; longer lines are cut to 100 characters.
            val title = text.lineSequence().firstOrNull { it.isNotBlank() }
                ?.trim()
                ?.take(100)
                ?: "Text"
            val mime = if (isUrl) "text/uri-list" else "text/plain"
            val item = InboxItem(
                id = id,
                title = title,
                mime = mime,
                size = text.toByteArray().size.toLong(),
                text = text,
            )
            // Cancellation is checked before the commit, because inside NonCancellable the commit
            // runs to completion.
            coroutineContext.ensureActive()
            withContext(NonCancellable) {
                completeTextReceive(item, id, source)
                committed = true
            }
            return item
        } catch (error: Throwable) {
            // NonCancellable lets the cleanup suspend even when the error is a cancellation.
            withContext(NonCancellable) {
                // A failed lookup counts as persisted, so no failure record is written then.
                val persisted = committed || runCatching {
                    dao.findInbox(id) != null
                }.getOrDefault(true)
                if (!persisted) {
                    // runCatching keeps a failed record write from replacing the original error.
                    runCatching {
                        recordTransfer(
                            TransferRecord(
                                id = id,
                                direction = "Received",
                                kind = "text/plain",
                                title = "Text",
                                size = 0,
                                status = if (error is CancellationException) "Cancelled" else "Failed",
                                source = source.take(256),
                            ),
                        )
                    }
                }
            }
            throw error
        }
    }
