/*
 * Echoes the startup nonce only when the X-DorteZo-Probe header matches it exactly; a blank nonce
 * or any mismatch gets a 404.
 */
package com.dortezo.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.probeRoute(server: LocalServer) {
    if (server.startupNonce.isBlank() || call.request.headers["X-DorteZo-Probe"] != server.startupNonce) {
        throw LocalServer.HttpFailure(HttpStatusCode.NotFound, "Unavailable.")
    }
    call.respondText(server.startupNonce, ContentType.Text.Plain)
}
