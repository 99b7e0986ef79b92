/*
 * Sends a raw HTTP health request carrying a nonce to the given address and reports whether the
 * reply proves readiness; any exception, including a timeout, yields false.
 */
package com.dortezo.server

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket

// True only when the listener answers 200 and echoes the nonce as the response body.
internal fun healthProbe(ip: String, port: Int, nonce: String): Boolean = runCatching {
    Socket().use { socket ->
        socket.connect(InetSocketAddress(ip, port), 400); socket.soTimeout = 600
        val output = socket.getOutputStream()
        output.write(("GET /api/health HTTP/1.1\r\nHost: $ip:$port\r\nX-DorteZo-Probe: $nonce\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
        output.flush()
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(512)
        val input = socket.getInputStream()
        // Reads at most 4096 bytes, stopping early at end of stream.
        while (buffer.size() < 4096) {
            val read = input.read(chunk, 0, minOf(chunk.size, 4096 - buffer.size()))
            if (read < 0) break
            buffer.write(chunk, 0, read)
        }
        val response = buffer.toString("US-ASCII")
        // The body is everything after the first blank line, trimmed before it is compared with
        // the nonce.
        response.startsWith("HTTP/1.1 200") && response.substringAfter("\r\n\r\n", "").trim() == nonce
    }
}.getOrDefault(false)
