/*
 * Describes one shareable entry; by default it is not a folder and is enabled.
 */
package com.dortezo.model

data class SharedItem(
    val id: String,
    val name: String,
    val uri: String,
    val mime: String,
    val size: Long,
    val isFolder: Boolean = false,
    val enabled: Boolean = true
)
