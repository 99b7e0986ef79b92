/*
 * Serves the app.js asset bytes from the server's assets with a JavaScript content type.
 */
package com.dortezo.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.appJsRoute(server: LocalServer) {
    call.respondBytes(server.assets("app.js"), ContentType.Application.JavaScript)
}
