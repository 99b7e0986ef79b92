/*
 * Two transfer modes: receiving only, or both sending and receiving.
 */
package com.dortezo.model

enum class TransferMode { RECEIVE_ONLY, SEND_RECEIVE }
