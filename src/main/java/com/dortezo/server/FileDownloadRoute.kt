/*
 * Streams one shared file to an authenticated session as an attachment. Downloads must be enabled,
 * a transfer permit free and the id valid before the entry is looked up on the IO dispatcher;
 * ResponseWriter then writes the body.
 */
package com.dortezo.server

import com.dortezo.security.RequestPolicy
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondOutputStream
import io.ktor.server.routing.RoutingContext
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RoutingContext.fileDownloadRoute(server: LocalServer) {
    val session = server.authenticate(call)
    server.requireDownloads()
    if (server.limit.availablePermits == 0) throw LocalServer.HttpFailure(HttpStatusCode.TooManyRequests, "Three transfers are active. Wait for one to finish.")
    val id = call.parameters["id"].orEmpty()
    if (!RequestPolicy.validFileId(id)) throw LocalServer.HttpFailure(HttpStatusCode.NotFound, "This shared file is unavailable.")
    val entry = withContext(Dispatchers.IO) { SharedFileLookup(server, id).find() } ?: throw LocalServer.HttpFailure(HttpStatusCode.NotFound, "This shared file is unavailable.")
    // Rechecked because the lookup suspends, and downloads may be turned off meanwhile.
    server.requireDownloads()
    // Drop control characters and cap the length before encoding the filename* value.
    val safeName = URLEncoder.encode(entry.name.filterNot(Char::isISOControl).take(180), "UTF-8").replace("+", "%20")
    // The plain filename stays fixed; the real name travels only in filename*.
    call.response.headers.append("Content-Disposition", "attachment; filename=\"DorteZo-download\"; filename*=UTF-8''$safeName")
    call.respondOutputStream(
        contentType = ContentType.Application.OctetStream,
        contentLength = entry.size.takeIf { it > 0L },
        producer = { with(ResponseWriter(server, session, entry)) { respond() } }
    )
}
