/*
 * Accepts an upload whose raw body is the file and whose percent-encoded X-Filename header names
 * it, rejecting bad names and oversized declared lengths before the body is read. The body then
 * streams to the backend inside runTransfer, which supplies the id and progress callback, and a
 * 201 JSON reply returns the id with the stored title.
 */
package com.dortezo.server

import com.dortezo.security.RequestPolicy
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun LocalServer.uploadFile(context: RoutingContext) {
    val session = authenticate(context.call, mutation = true)

    val requestedName = context.call.request.headers["X-Filename"].orEmpty()
    // A malformed percent-encoding leaves the name empty, which fails validation below.
    var name = ""
    try {
        name = URLDecoder.decode(requestedName, "UTF-8")
    } catch (_: IllegalArgumentException) {
    }
    if (!RequestPolicy.validFilename(name)) {
        throw LocalServer.HttpFailure(
            HttpStatusCode.BadRequest,
            "Choose a filename without paths or control characters (up to 180 characters).",
        )
    }

    val expectedSize = context.call.request.headers["Content-Length"]?.toLongOrNull()
    // A missing or non-numeric length passes this check, but maximumBytes is still handed to the
    // backend for the streamed bytes. A negative value gets the same 413.
    if (expectedSize != null && (expectedSize < 0 || expectedSize > maximumBytes())) {
        throw LocalServer.HttpFailure(HttpStatusCode.PayloadTooLarge, "The file exceeds the upload size limit.")
    }
    runTransfer(session, name, expectedSize, download = false) { id, progress ->
        val input = context.call.receive<ByteReadChannel>().toInputStream(currentCoroutineContext().job)
        val received = withContext(Dispatchers.IO) {
            // use closes the stream whether receiveFile returns or throws.
            input.use {
                backend.receiveFile(
                    name,
                    "application/octet-stream",
                    it,
                    maximumBytes(),
                    expectedSize,
                    source(session),
                    progress,
                )
            }
        }
        json(context.call, buildJsonObject {
            put("ok", true); put("name", received.title); put("id", id)
        }, HttpStatusCode.Created)
    }
}
