/*
 * Finishes a receive by writing the inbox item and a "Received" history record through a single
 * dao call. It then runs onCommit and deletes the pending file, returning whether that deletion
 * succeeded.
 */
package com.dortezo.storage

import com.dortezo.database.HistoryEntity
import com.dortezo.database.InboxEntity
import com.dortezo.model.InboxItem
import com.dortezo.model.TransferRecord
import java.io.File

suspend fun ContentRepository.commitReceive(
    item: InboxItem,
    id: String,
    detectedMime: String,
    safeName: String,
    transferred: Long,
    source: String,
    pending: File,
    onCommit: () -> Unit
): Boolean {
    dao.completeReceive(
        InboxEntity.from(item),
        HistoryEntity.from(
            // The record's timestamp keeps its default value
            TransferRecord(
                id,
                direction = "Received",
                kind = detectedMime,
                title = safeName,
                size = transferred,
                status = "Success",
                source = source.take(256)
            )
        )
    )

    // This runs only if completeReceive returned without throwing.
    onCommit()
    // A false result means the pending file was left behind, even though the records are already
    // stored.
    return pending.delete()
}
