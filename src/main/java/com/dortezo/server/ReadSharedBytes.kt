/*
 * Buffers a shared file in memory for a preview, copying up to the capped size and passing copy
 * progress to the caller.
 */
package com.dortezo.server

import com.dortezo.model.SharedFile
import com.dortezo.transfer.StreamCopier

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun LocalServer.readSharedBytes(
    file: SharedFile,
    progress: (Long) -> Unit,
): ByteArray {
    val output = ByteArrayOutputStream()
    // Captured here so the copy callback can check cancellation; the read stops once the request
    // is cancelled or requireDownloads fails.
    val context = currentCoroutineContext()
    backend.openShared(file).use { input ->
        // Previews are capped at 256 KiB.
        StreamCopier.copyLimited(
            input,
            output,
            262144L,
            file.size,
            progress,
        ) {
            context.ensureActive()
            requireDownloads()
        }
    }
    return output.toByteArray()
}
