package com.dortezo.storage

import com.dortezo.database.HistoryEntity
import com.dortezo.database.InboxEntity
import com.dortezo.model.InboxItem
import com.dortezo.model.TransferRecord
import kotlin.jvm.internal.Ref

/**
 * Sets receiveCommitted only after completeReceive returns, so the caller's failure path can tell
 * whether the rows were written.
 */
internal suspend fun ContentRepository.completeTextReceive(
    item: InboxItem,
    id: String,
    source: String,
    receiveCommitted: Ref.BooleanRef,
) {
    val entity = InboxEntity.from(item)
    val history = HistoryEntity.from(TransferRecord(id, direction = "Received", title = item.title, kind = item.mime, size = item.size, status = "Success", source = source.take(256)))
    dao.completeReceive(entity, history)
    receiveCommitted.element = true
}
