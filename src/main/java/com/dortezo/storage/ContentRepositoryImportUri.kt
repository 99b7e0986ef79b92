/*
 * Imports an external content document into the inbox. It refuses URIs that are not content URIs,
 * and URIs served under the app's own ".files" authority. It then reads the display name and size
 * from the provider, takes the size cap from settings, and opens the stream for receiveFile with a
 * generic binary type.
 */
package com.dortezo.storage

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.dortezo.model.InboxItem
import java.io.IOException
import kotlinx.coroutines.flow.first

suspend fun ContentRepository.importUri(
    uri: Uri,
    source: String
): InboxItem {
    require(uri.scheme == ContentResolver.SCHEME_CONTENT) {
        "Only Android content documents can be imported."
    }

    // Blocks loops in which the app's own served files are shared back into it.
    require(uri.authority != "${app.packageName}.files") {
        "DorteZo Inbox files cannot be re-imported through an external share intent."
    }

    // These defaults stay in place when the query returns null, has no row, or has a null or
    // missing column.
    var displayName = "received-file"
    var declaredSize: Long? = null

    resolver.query(
        uri,
        arrayOf(
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
        ),
        null,
        null,
        null
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameIndex =
                cursor.getColumnIndex(
                    OpenableColumns.DISPLAY_NAME
                )

            val sizeIndex =
                cursor.getColumnIndex(
                    OpenableColumns.SIZE
                )

            if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                displayName = cursor.getString(nameIndex)
            }

            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                // A negative reported size is treated as unknown and stays null.
                declaredSize =
                    cursor.getLong(sizeIndex)
                        .takeIf { it >= 0L }
            }
        }
    }

    // The cap is in megabytes; for example, maxUploadMb 10 gives 10 * 1024 * 1024 = 10485760
    // bytes, and the Long constants keep the product in Long.
    val maximumSize =
        settings.settings
            .first()
            .maxUploadMb * 1024L * 1024L

    // openInputStream can return null when the provider cannot supply the document.
    val inputStream =
        resolver.openInputStream(uri)
            ?: throw IOException(
                "This shared file is no longer available."
            )

    return receiveFile(
        name = displayName,
        mime = "application/octet-stream",
        input = inputStream,
        maxBytes = maximumSize,
        expectedBytes = declaredSize,
        source = source
    ) {
        // Progress is not reported for imports
    }
}
