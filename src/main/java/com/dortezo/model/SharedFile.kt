/*
 * Immutable value holding a file's id, name, MIME type, byte size and URI string.
 */
package com.dortezo.model

data class SharedFile(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val uri: String
)
