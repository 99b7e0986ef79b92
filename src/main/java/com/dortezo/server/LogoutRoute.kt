/*
 * Ends the caller's session, even if unapproved, and clears the session cookie by resending it
 * empty with Max-Age=0, then replies {"ok": true}.
 */
package com.dortezo.server

import io.ktor.http.HttpHeaders
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun RoutingContext.logoutRoute(server: LocalServer) {
    val principal = server.authenticate(call, approved = false, mutation = true)
    server.disconnect(principal.id)
    call.response.headers.append(
        HttpHeaders.SetCookie,
        "${LocalServer.COOKIE}=; Path=/; HttpOnly; SameSite=Strict; Max-Age=0"
    )
    server.json(
        call,
        buildJsonObject { put("ok", true) }
    )
}
