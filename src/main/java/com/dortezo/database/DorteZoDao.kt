/*
 * Room data access for the inbox, history and shared tables. Queries that return Flow emit a fresh
 * list whenever their table changes, and suspend functions run once. Upsert inserts a row, or
 * replaces the row with the same primary key.
 */
package com.dortezo.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DorteZoDao {
    /**
     * Newest first, and any upsert or delete on inbox makes this Flow emit again.
     */
    @Query("SELECT * FROM inbox ORDER BY createdAt DESC")
    fun inbox(): Flow<List<InboxEntity>>

    @Query("SELECT * FROM inbox WHERE id = :id")
    suspend fun findInbox(id: String): InboxEntity?

    @Upsert
    suspend fun putInbox(value: InboxEntity)

    @Query("DELETE FROM inbox WHERE id = :id")
    suspend fun deleteInbox(id: String)

    @Query("SELECT * FROM history ORDER BY timestamp DESC")
    fun history(): Flow<List<HistoryEntity>>

    @Query("SELECT * FROM history WHERE id = :id")
    suspend fun findHistory(id: String): HistoryEntity?

    @Upsert
    suspend fun putHistory(value: HistoryEntity)

    /**
     * Both writes commit together or neither does, so an inbox item never appears without its
     * history record.
     */
    @Transaction
    suspend fun completeReceive(item: InboxEntity, record: HistoryEntity) {
        putInbox(item)
        putHistory(record)
    }

    @Query("DELETE FROM history")
    suspend fun clearHistory()

    /**
     * Same query as enabledShared, but observed. Disabled rows are hidden, not deleted, so
     * findSharedUri can still find them.
     */
    @Query("SELECT * FROM shared WHERE enabled = 1 ORDER BY title")
    fun shared(): Flow<List<SharedEntity>>

    @Query("SELECT * FROM shared WHERE enabled = 1 ORDER BY title")
    suspend fun enabledShared(): List<SharedEntity>

    @Query("SELECT * FROM shared WHERE uri = :uri")
    suspend fun findSharedUri(uri: String): SharedEntity?

    @Upsert
    suspend fun putShared(value: SharedEntity)

    /**
     * Matches nothing and changes nothing when the id is unknown.
     */
    @Query("UPDATE shared SET enabled = :enabled WHERE id = :id")
    suspend fun enableShared(id: String, enabled: Boolean)

    @Query("DELETE FROM shared WHERE id = :id")
    suspend fun removeShared(id: String)
}
