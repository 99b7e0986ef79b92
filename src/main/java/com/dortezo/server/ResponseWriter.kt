package com.dortezo.server

import com.dortezo.model.SharedFile
import com.dortezo.security.SessionManager
import java.io.OutputStream

/** Writes a shared file to the response stream as a tracked outgoing transfer. */
internal class ResponseWriter(
    private val server: LocalServer,
    private val session: SessionManager.Session,
    private val file: SharedFile,
) {
    suspend fun OutputStream.respond() {
        // A size of zero or less is passed as null, matching the copy, which skips size checks
        // then.
        server.runTransfer(session, file.name, file.size.takeIf { it > 0L }, true) { id, progress ->
            TransferBlock(server, file, this, session).run(id, progress)
        }
    }
}
