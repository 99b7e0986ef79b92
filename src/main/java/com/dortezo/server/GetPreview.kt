/*
 * Serves a file preview: after authentication and the downloads check, the route id is validated,
 * the file is looked up on the IO dispatcher and its bytes are sent in a transfer marked as a
 * download.
 */
package com.dortezo.server

import com.dortezo.security.RequestPolicy

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LocalServer.getPreview(context: RoutingContext) {
    val session = authenticate(context.call)
    requireDownloads()
    val id = context.call.parameters["id"].orEmpty()
    // This gives the same 404 text as a missing file, so replies do not tell the two cases apart.
    if (!RequestPolicy.validFileId(id)) {
        throw LocalServer.HttpFailure(HttpStatusCode.NotFound, "This preview is unavailable.")
    }
    val file = withContext(Dispatchers.IO) { findPreviewFile(id) }
    if (file == null || !canPreview(file)) {
        throw LocalServer.HttpFailure(HttpStatusCode.NotFound, "This preview is unavailable.")
    }
    runTransfer(
        session = session,
        title = file.name,
        total = file.size,
        download = true,
    ) { _, progress -> respondPreview(context, file, progress) }
}
