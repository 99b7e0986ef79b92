/*
 * Record of one transfer whose timestamp defaults to the epoch milliseconds at construction; all
 * other fields must be passed.
 */
package com.dortezo.model

data class TransferRecord(
    val id: String,
    val timestamp: Long = System.currentTimeMillis(),
    val direction: String,
    val kind: String,
    val title: String,
    val size: Long,
    val status: String,
    val source: String
)
