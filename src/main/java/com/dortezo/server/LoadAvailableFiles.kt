/*
 * Returns the shared-file list straight from the backend.
 */
package com.dortezo.server

import com.dortezo.model.SharedFile

internal suspend fun LocalServer.loadAvailableFiles(): List<SharedFile> {
    return backend.availableFiles()
}
