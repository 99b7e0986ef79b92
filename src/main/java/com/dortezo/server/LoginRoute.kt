/*
 * Logs a browser in by replacing any session its cookie names with a new one built from the JSON
 * body's name and optional PIN, the remote host and the approval setting, then sets the cookie and
 * returns the session as JSON.
 */
package com.dortezo.server

import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun RoutingContext.loginRoute(server: LocalServer) {
    server.requireBrowserHeader(call); server.refreshPolicies()
    val body = server.readJson(call, 4096)
    // Drop any session this browser already holds before creating a new one.
    call.request.cookies[LocalServer.COOKIE]?.let { server.auth.authenticate(it, false, false)?.let { old -> server.auth.disconnect(old.id) } }
    val session = server.auth.create(
        with(server) { body.string("name") },
        call.request.local.remoteHost,
        body["pin"]?.jsonPrimitive?.contentOrNull,
        server.settings().connectionApproval
    )
    // Max-Age 43200 seconds is twelve hours.
    call.response.headers.append("Set-Cookie", "${LocalServer.COOKIE}=${session.token}; Path=/; HttpOnly; SameSite=Strict; Max-Age=43200")
    server.lastActivity = System.currentTimeMillis(); server.publishDevices(); server.sessionJson(call, session)
}
