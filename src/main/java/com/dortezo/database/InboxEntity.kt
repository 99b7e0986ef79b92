/*
 * Room row for the inbox table, mirroring InboxItem. uri and text are nullable and pass through
 * unchanged.
 */
package com.dortezo.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dortezo.model.InboxItem

@Entity(tableName = "inbox")
data class InboxEntity(
    @PrimaryKey val id: String,
    val title: String,
    val mime: String,
    val size: Long,
    val uri: String?,
    val text: String?,
    val createdAt: Long,
) {
    /**
     * Also positional: title and mime are both Strings and would swap silently if InboxItem's
     * parameter order changed.
     */
    fun model() = InboxItem(id, title, mime, size, uri, text, createdAt)

    companion object {
        fun from(item: InboxItem) = InboxEntity(
            item.id,
            item.title,
            item.mime,
            item.size,
            item.uri,
            item.text,
            item.createdAt,
        )
    }
}
