package com.dortezo.server

import com.dortezo.model.SharedFile

/** Looks up a shared file by its id. */
internal class SharedFileLookup(
    private val server: LocalServer,
    private val fileId: String,
) {
    /**
     * The result is nullable, so callers must handle a missing file.
     */
    suspend fun find(): SharedFile? = server.backend.findSharedFile(fileId)
}
