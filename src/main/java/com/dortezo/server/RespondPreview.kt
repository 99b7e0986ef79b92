/*
 * Sends a preview by buffering the file's bytes on the IO dispatcher and replying with them under
 * the file's stored MIME type.
 */
package com.dortezo.server

import com.dortezo.model.SharedFile

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LocalServer.respondPreview(
    context: RoutingContext,
    file: SharedFile,
    progress: (Long) -> Unit,
) {
    val bytes = withContext(Dispatchers.IO) { readSharedBytes(file, progress) }
    // Checked again after buffering, so nothing is sent if the check fails while the read runs.
    requireDownloads()
    context.call.respondBytes(
        bytes,
        ContentType.parse(file.mime),
    )
}
