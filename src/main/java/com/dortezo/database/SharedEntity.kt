package com.dortezo.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dortezo.model.SharedItem

@Entity(tableName = "shared")
data class SharedEntity(
    @PrimaryKey val id: String,
    val title: String,
    val uri: String,
    val mime: String,
    val size: Long,
    val isFolder: Boolean,
    val enabled: Boolean,
) {
    /**
     * Positional mapping: title becomes the item's name, and the field order must match SharedItem.
     */
    fun model() = SharedItem(id, title, uri, mime, size, isFolder, enabled)
}
