package com.dortezo.storage

import com.dortezo.database.HistoryEntity
import com.dortezo.database.InboxEntity
import com.dortezo.model.InboxItem
import com.dortezo.model.TransferRecord

/**
 * Returns only after completeReceive has written the rows, so the caller's failure path can tell
 * whether they were written.
 */
internal suspend fun ContentRepository.completeTextReceive(
    item: InboxItem,
    id: String,
    source: String,
) {
    val entity = InboxEntity.from(item)
    val history = HistoryEntity.from(TransferRecord(id, direction = "Received", title = item.title, kind = item.mime, size = item.size, status = "Success", source = source.take(256)))
    dao.completeReceive(entity, history)
}
