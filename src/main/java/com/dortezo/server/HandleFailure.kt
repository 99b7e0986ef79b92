/*
 * Turns an exception thrown while handling a request into an HTTP status and a JSON body holding
 * an error message.
 */
package com.dortezo.server

import com.dortezo.security.AuthenticationFailure
import com.dortezo.transfer.UploadTooLargeException
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun LocalServer.handleFailure(call: ApplicationCall, cause: Throwable) {
    // Cancellation is rethrown so coroutine cancellation keeps propagating instead of being
    // reported to the client.
    if (cause is CancellationException) throw cause
    // The first matching branch wins; authentication and HttpFailure messages pass through
    // unchanged, a rate-limited authentication failure gets 429 instead of 401, and every
    // unmatched type falls to a generic 500.
    val failure = when (cause) {
        is LocalServer.HttpFailure -> cause.status to (cause.message ?: "")
        is AuthenticationFailure -> (if (cause.rateLimited) HttpStatusCode.TooManyRequests else HttpStatusCode.Unauthorized) to (cause.message ?: "")
        is UploadTooLargeException -> HttpStatusCode.PayloadTooLarge to "The file exceeds the upload size limit."
        is IllegalArgumentException -> HttpStatusCode.BadRequest to "The request is invalid or exceeds the configured limit."
        is IOException -> HttpStatusCode.InsufficientStorage to "The transfer could not finish. Check storage and connection, then retry."
        else -> HttpStatusCode.InternalServerError to "The transfer could not finish. Please retry."
    }
    json(call, buildJsonObject { put("error", failure.second) }, failure.first)
}
