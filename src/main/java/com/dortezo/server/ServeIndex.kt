/*
 * Responds with the bytes that assets returns for index.html, sent as HTML.
 */
package com.dortezo.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

internal suspend fun LocalServer.serveIndex(context: RoutingContext) {
    context.call.respondBytes(assets("index.html"), ContentType.Text.Html)
}
