/*
 * Immutable server snapshot, STOPPED by default, with ip, url, error and pin null and no
 * transfers.
 */
package com.dortezo.model

/**
 * The default port of 8080 matches the AppSettings default.
 */
data class ServerState(
    val status: ServerStatus = ServerStatus.STOPPED,
    val ip: String? = null,
    val port: Int = 8080,
    val url: String? = null,
    val error: String? = null,
    val pin: String? = null,
    val transfers: List<TransferActivity> = emptyList()
)
