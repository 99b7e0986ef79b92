/*
 * Answers a file-listing request: after authentication and a downloads check, it loads the
 * available files off the request thread and writes each as a JSON object, with a per-file preview
 * flag, inside a "files" array.
 */
package com.dortezo.server

import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun LocalServer.listFiles(context: RoutingContext) {
    authenticate(context.call)
    requireDownloads()
    val files = withContext(Dispatchers.IO) { loadAvailableFiles() }
    // The check is repeated after the load because the load suspends, so a condition checked
    // before it may no longer hold.
    requireDownloads()
    json(context.call, buildJsonObject {
        put("files", buildJsonArray {
            files.forEach { file ->
                add(buildJsonObject {
                    put("id", file.id)
                    put("name", file.name)
                    put("mime", file.mime)
                    put("size", file.size)
                    put("preview", canPreview(file))
                })
            }
        })
    })
}
