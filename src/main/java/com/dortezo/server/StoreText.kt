/*
 * Reads a JSON body's text field, trims and size-checks it, reports its byte count as progress,
 * saves it as a text item on the IO dispatcher and answers 201 with the item title.
 */
package com.dortezo.server

import com.dortezo.security.SessionManager

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun LocalServer.storeText(
    progress: (Long) -> Unit,
    context: RoutingContext,
    session: SessionManager.Session,
) {
    val call = context.call
    // The JSON envelope may be slightly larger than the 64 KiB text it carries.
    val text = readJson(call, 70000).string("text").trim()
    // The limit counts UTF-8 bytes after trimming, so whitespace-only text fails, and so do 22,000
    // three-byte characters (66,000 bytes).
    if (text.isEmpty() || text.toByteArray(Charsets.UTF_8).size > 65536) {
        throw LocalServer.HttpFailure(HttpStatusCode.BadRequest, "Send between 1 and 65,536 bytes of text.")
    }
    val byteCount = text.toByteArray(Charsets.UTF_8).size.toLong()
    progress(byteCount)
    val item = withContext(Dispatchers.IO) {
        createTextItem(text, session)
    }
    json(call, buildJsonObject { put("ok", true); put("name", item.title) }, HttpStatusCode.Created)
}
