/*
 * Registers a picked file or folder as a shared entry. It first checks that the URI is a content
 * URI and that it resolves to a readable document of the requested kind. Then, under sharedMutex,
 * it reuses or creates an id, stores a SharedEntity with a cleaned title, MIME type and size, and
 * clears authorizedShared. Clearing that map makes every open SharedFileInputStream fail its next
 * read until an entry for its id is put back.
 */
package com.dortezo.storage

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.dortezo.database.SharedEntity
import com.dortezo.transfer.FileSafety
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.sync.withLock

suspend fun ContentRepository.addShared(
    uri: Uri,
    isFolder: Boolean
) {
    // A file: or any other non-content URI fails here with an IllegalArgumentException, before any
    // document lookup.
    require(
        uri.scheme == ContentResolver.SCHEME_CONTENT
    ) {
        "Select a file or folder using the Android document picker."
    }

    // Folders must be opened as tree URIs and files as single URIs, and either factory may return
    // null.
    val document =
        if (isFolder) {
            DocumentFile.fromTreeUri(app, uri)
        } else {
            DocumentFile.fromSingleUri(app, uri)
        }

    // A folder URI passed with isFolder false, or the reverse, fails the directory check and is
    // refused like a missing document.
    // A null document also ends up here, so an unresolvable pick is rejected with the same
    // error.
    val checked =
        if (
            document != null &&
            document.exists() &&
            document.canRead() &&
            document.isDirectory == isFolder
        ) {
            document
        } else {
            throw IOException(
                "This document is unavailable or access was denied."
            )
        }

    // Holding the mutex keeps the id lookup and the store together, so two addShared calls for the
    // same URI that both hold this mutex cannot each create a new id.
    sharedMutex.withLock {
        // Re-sharing the same document keeps its existing id
        val id =
            dao.findSharedUri(uri.toString())?.id
                ?: UUID.randomUUID().toString()

        // The fallback title is used only when the provider reports no name, and the sanitizer is
        // applied to it as well.
        val cleanName =
            FileSafety.sanitizeFilename(
                checked.name
                    ?: if (isFolder) {
                        "Shared folder"
                    } else {
                        "Shared file"
                    }
            )

        dao.putShared(
            SharedEntity(
                id = id,
                title = cleanName,
                uri = uri.toString(),
                mime =
                    if (isFolder) {
                        DocumentsContract.Document.MIME_TYPE_DIR
                    } else {
                        // The byte array is empty, so the type is detected from the name alone,
                        // and a missing name is passed as an empty string.
                        FileSafety.detectMime(
                            checked.name.orEmpty(),
                            ByteArray(0)
                        )
                    },
                size =
                    if (isFolder) {
                        0L
                    } else {
                        checked.length()
                    },
                isFolder = isFolder,
                enabled = true
            )
        )

        // This uses the same lock that SharedFileInputStream.checkAccess takes, so a stream never
        // reads a half-cleared map.
        synchronized(sharedGate) {
            authorizedShared.clear()
        }
    }
}
