/*
 * Cancels a transfer only for the session that owns it, then replies with an ok JSON object.
 */
package com.dortezo.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun LocalServer.cancelTransferRoute(context: RoutingContext) {
    val session = authenticate(context.call, mutation = true)
    val id = context.call.parameters["id"].orEmpty()
    // An unknown id and another session's transfer both get the same 404.
    if (active[id]?.sessionId != session.id) throw LocalServer.HttpFailure(HttpStatusCode.NotFound, "This transfer is unavailable.")
    cancelTransfer(id)
    json(context.call, buildJsonObject { put("ok", true) })
}
