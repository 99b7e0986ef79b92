/*
 * Answers an authenticated caller with a JSON snapshot of the server's mode, upload cap,
 * approved-device count, free transfer slots and that caller's own download transfers.
 */
package com.dortezo.server

import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun RoutingContext.deviceStateRoute(server: LocalServer) {
    val principal = server.authenticate(call)
    server.json(
        call,
        buildJsonObject {
            put("mode", server.settings().mode.name)
            put("maxUploadBytes", server.maximumBytes())
            put("connectedDevices", server.auth.devices().count { it.approved })
            put("availableTransferSlots", server.limit.availablePermits)
            put(
                "downloads",
                buildJsonArray {
                    val currentTransfers = server.transfers.value
                    // An activity is kept only when its id has an entry in server.active whose
                    // sessionId is the caller's and whose download flag is set; a missing entry
                    // gives null, and null == true is false, so it is dropped.
                    val ownedTransfers = currentTransfers.filter { activity ->
                        server.active[activity.id]
                            ?.let { transfer ->
                                transfer.sessionId == principal.id &&
                                    transfer.download
                            } == true
                    }
                    ownedTransfers.forEach { activity ->
                        add(
                            buildJsonObject {
                                put("id", activity.id)
                                put("title", activity.title)
                                put("bytes", activity.bytes)
                                // The total key is written only when the total is known and is
                                // left out otherwise, never sent as null.
                                activity.total?.let { put("total", it) }
                            }
                        )
                    }
                }
            )
        }
    )
}
