/*
 * Immutable inbox entry whose uri and text both default to null and whose createdAt defaults to
 * construction time.
 */
package com.dortezo.model

data class InboxItem(
    val id: String,
    val title: String,
    val mime: String,
    val size: Long,
    val uri: String? = null,
    val text: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
