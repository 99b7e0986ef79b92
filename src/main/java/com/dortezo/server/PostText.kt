package com.dortezo.server

import io.ktor.server.routing.RoutingContext

internal suspend fun LocalServer.postText(context: RoutingContext) {
    val session = authenticate(context.call, requirePair = true)
    // No content length is passed here; storeText reports the byte count itself.
    runTransfer(session, "Text or link", contentLength = null, publishFiles = false) { _, progress ->
        storeText(progress, context, session)
    }
}
