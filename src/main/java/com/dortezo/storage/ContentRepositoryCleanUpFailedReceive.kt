package com.dortezo.storage

import android.net.Uri
import com.dortezo.model.TransferRecord
import java.io.File
import java.util.concurrent.CancellationException

// After a failed receive, removes leftover files and records the failure unless the transfer was already persisted.
// If the inbox lookup itself fails, the transfer is treated as persisted.
internal suspend fun ContentRepository.cleanUpFailedReceive(committed: Boolean, finalized: Uri?, pending: File, id: String, detectedMime: String, safeName: String, transferred: Long, error: Throwable, source: String) {
    // The inbox is queried only when committed is false.
    val alreadyRecorded = committed || runCatching { dao.findInbox(id) != null }.getOrDefault(true)
    if (alreadyRecorded) return
    // The pending file is kept when a finalized Uri exists but could not be deleted.
    if (finalized == null || deleteOwnedUri(finalized)) pending.delete()
    // A failure to record is swallowed, so cleanup never throws over the original error.
    runCatching {
        recordTransfer(
            TransferRecord(
                id, direction = "Received", kind = detectedMime, title = safeName, size = transferred,
                status = if (error is CancellationException) "Cancelled" else "Failed", source = source.take(256),
            ),
        )
    }
}
