/*
 * Defines what the server needs from its host: listing, finding and opening shared files,
 * recording transfers, and storing uploaded files or text as inbox items.
 */
package com.dortezo.server

import com.dortezo.model.InboxItem
import com.dortezo.model.SharedFile
import com.dortezo.model.TransferRecord

import java.io.InputStream

interface ServerBackend {
    suspend fun availableFiles(): List<SharedFile>
    suspend fun findSharedFile(id: String): SharedFile?
    fun openShared(file: SharedFile): InputStream
    suspend fun recordTransfer(record: TransferRecord)

    suspend fun receiveFile(
        name: String,
        mime: String,
        input: InputStream,
        maxBytes: Long,
        expectedBytes: Long?,
        source: String,
        onProgress: (Long) -> Unit
    ): InboxItem

    suspend fun receiveText(text: String, source: String): InboxItem
}
