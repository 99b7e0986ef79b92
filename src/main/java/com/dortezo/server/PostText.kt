/*
 * Accepts posted text or a link as an upload transfer with no known total, leaving reading and
 * storing to storeText.
 */
package com.dortezo.server

import io.ktor.server.routing.RoutingContext

internal suspend fun LocalServer.postText(context: RoutingContext) {
    val session = authenticate(context.call, mutation = true)
    runTransfer(session, "Text or link", total = null, download = false) { _, progress ->
        storeText(progress, context, session)
    }
}
