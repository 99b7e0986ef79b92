package com.dortezo.server

import com.dortezo.model.SharedFile
import com.dortezo.model.TransferRecord
import com.dortezo.security.SessionManager

/** Stores the outcome of a sent file in the transfer history. */
internal class RecordTransferBlock(
    private val server: LocalServer,
    private val id: String,
    private val file: SharedFile,
    private val count: Long,
    private val status: String,
    private val session: SessionManager.Session,
) {
    /**
     * Stores the bytes counted so far, so a failed or cancelled send records a partial total
     * alongside its status.
     */
    suspend fun record() {
        // The second record field keeps its default value.
        server.backend.recordTransfer(
            TransferRecord(
                id,
                direction = "Sent",
                kind = file.mime,
                title = file.name,
                size = count,
                status = status,
                source = server.source(session),
            ),
        )
    }
}
