/*
 * Throws if the address cannot be bound; use always closes the socket.
 */
package com.dortezo.server

import java.net.InetSocketAddress
import java.net.ServerSocket

internal fun bindCheck(ip: String, port: Int) {
    ServerSocket().use { it.bind(InetSocketAddress(ip, port)) }
}
