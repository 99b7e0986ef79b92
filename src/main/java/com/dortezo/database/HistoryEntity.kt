/*
 * Room row for the history table, converting to and from TransferRecord field for field.
 */
package com.dortezo.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dortezo.model.TransferRecord

@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey val id: String,
    val timestamp: Long,
    val direction: String,
    val kind: String,
    val title: String,
    val size: Long,
    val status: String,
    val source: String,
) {
    /**
     * Arguments are positional and most are Strings, so reordering TransferRecord's parameters
     * would silently swap values such as status and source instead of failing to compile.
     */
    fun model() = TransferRecord(id, timestamp, direction, kind, title, size, status, source)

    companion object {
        fun from(item: TransferRecord) = HistoryEntity(
            item.id,
            item.timestamp,
            item.direction,
            item.kind,
            item.title,
            item.size,
            item.status,
            item.source,
        )
    }
}
