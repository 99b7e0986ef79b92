/*
 * Serves the style.css asset bytes from the server's assets with a CSS content type.
 */
package com.dortezo.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.styleCssRoute(server: LocalServer) {
    call.respondBytes(server.assets("style.css"), ContentType.Text.CSS)
}
