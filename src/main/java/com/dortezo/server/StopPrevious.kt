/*
 * Stops any earlier server with zero grace period and a 2,000 ms timeout.
 */
package com.dortezo.server

import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer

internal fun stopPrevious(previous: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>?) {
    previous?.stop(0, 2_000)
}
