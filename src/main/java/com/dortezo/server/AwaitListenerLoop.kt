/*
 * Polls the listener with the nonce health probe until it answers, pausing 50 ms between attempts.
 */
package com.dortezo.server

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun awaitListenerLoop(ip: String, port: Int, nonce: String) {
    while (true) {
        // Checks for cancellation before each blocking probe, because the loop has no timeout and
        // returns only on success.
        currentCoroutineContext().ensureActive()
        val ready = withContext(Dispatchers.IO) { healthProbe(ip, port, nonce) }
        if (ready) return
        delay(50)
    }
}
