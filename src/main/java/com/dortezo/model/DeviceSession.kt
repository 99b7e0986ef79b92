/*
 * Immutable device record whose lastSeen defaults to the wall-clock milliseconds at construction.
 */
package com.dortezo.model

data class DeviceSession(
    val id: String,
    val name: String,
    val address: String,
    val approved: Boolean,
    val lastSeen: Long = System.currentTimeMillis()
)
