/*
 * Answers with a JSON object telling whether the settings currently require a PIN and whether new
 * connections need approval; no session is checked here.
 */
package com.dortezo.server

import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun RoutingContext.authInfoRoute(server: LocalServer) {
    server.json(call, buildJsonObject {
        put("pinRequired", server.settings().pinEnabled)
        put("approvalRequired", server.settings().connectionApproval)
    })
}
