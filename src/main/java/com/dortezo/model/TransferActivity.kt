/*
 * Progress snapshot for a transfer: bytes defaults to 0 and total defaults to null.
 */
package com.dortezo.model

data class TransferActivity(
    val id: String,
    val title: String,
    val bytes: Long = 0,
    val total: Long? = null
)
