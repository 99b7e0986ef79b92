/*
 * Authenticates without requiring approval, publishes the device list, then returns the caller's
 * session JSON.
 */
package com.dortezo.server

import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.sessionRoute(server: LocalServer) {
    val principal = server.authenticate(call, approved = false)
    server.publishDevices()
    server.sessionJson(call, principal)
}
