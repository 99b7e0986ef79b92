/*
 * Maps a preview id to a shared file through the backend, or null.
 */
package com.dortezo.server

import com.dortezo.model.SharedFile

internal suspend fun LocalServer.findPreviewFile(id: String): SharedFile? {
    return backend.findSharedFile(id)
}
