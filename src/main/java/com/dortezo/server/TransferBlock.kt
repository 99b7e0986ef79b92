package com.dortezo.server

import com.dortezo.model.SharedFile
import com.dortezo.security.SessionManager
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Sends a shared file on the IO dispatcher and always records the result, even when cancelled. */
internal class TransferBlock(
    private val server: LocalServer,
    private val file: SharedFile,
    private val stream: OutputStream,
    private val session: SessionManager.Session,
) {
    suspend fun run(id: String, progress: (Long) -> Unit) {
        // Made before the try so its byte count is still available after an exception.
        val copy = FileCopyBlock(server, file, stream, progress)
        var status = "Success"
        try {
            withContext(Dispatchers.IO) {
                copy.copy()
            }
        } catch (error: Throwable) {
            // Any error other than cancellation counts as Failed. The error is rethrown after
            // recording.
            status = if (error is CancellationException) "Cancelled" else "Failed"
            // NonCancellable lets the record be written even though this coroutine is already
            // cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                RecordTransferBlock(server, id, file, copy.count, status, session).record()
            }
            throw error
        }
        // The success path records outside cancellation too, so a late cancel cannot drop it.
        withContext(NonCancellable + Dispatchers.IO) {
            RecordTransferBlock(server, id, file, copy.count, status, session).record()
        }
    }
}
