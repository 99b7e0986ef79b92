/*
 * Receives an incoming file stream into the inbox. Bytes are first copied under a size limit into
 * a staging ".part" file, then moved into the app's inbox directory or copied into a document tree
 * chosen in settings. writePending is called with the destination URI before data lands there, and
 * commitReceive records the item once the file is in place. If anything fails before the commit,
 * the destination is deleted and cleanup runs without cancellation; the staging file is deleted in
 * finally either way.
 */
package com.dortezo.storage

import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.dortezo.model.InboxItem
import com.dortezo.transfer.FileSafety
import com.dortezo.transfer.StreamCopier
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal suspend fun ContentRepository.receiveFileContent(
    name: String,
    input: InputStream,
    maxBytes: Long,
    expectedBytes: Long?,
    onProgress: (Long) -> Unit,
    source: String,
): InboxItem {
    val id = UUID.randomUUID().toString()
    val safeName = FileSafety.sanitizeFilename(name)
    // Staging names come from a random id, so concurrent receives never share files.
    val staged = File(stagingDir, "$id.part")
    val pending = File(stagingDir, "$id.pending")
    var uri: Uri? = null
    var size = 0L
    var mime = "application/octet-stream"
    // This is set only by commitReceive's callback, and it decides whether the failure path
    // deletes the received file.
    var receiveCommitted = false
    // The context is captured so the non-suspending copy callbacks can still check for
    // cancellation.
    val coroutineContext = currentCoroutineContext()
    try {
        input.use {
            BufferedInputStream(it, 64 * 1024).use { stream ->
                // Peek at the first bytes to detect the MIME type, then rewind.
                stream.mark(32)
                val header = ByteArray(16)
                // An empty stream returns -1, which is coerced to 0, so detectMime gets an empty
                // header rather than an invalid length.
                val read = stream.read(header).coerceAtLeast(0)
                stream.reset()
                mime = FileSafety.detectMime(safeName, header.copyOf(read))
                BufferedOutputStream(FileOutputStream(staged), 64 * 1024).use { output ->
                    size = StreamCopier.copyLimited(stream, output, maxBytes, expectedBytes, { transferred ->
                        size = transferred
                        onProgress(transferred)
                    }) { coroutineContext.ensureActive() }
                }
            }
        }
        coroutineContext.ensureActive()
        // If no tree URI is saved, the file goes to the app's own inbox directory.
        val directory = settings.settings.first().inboxTreeUri?.let(Uri::parse)
        val location = if (directory == null) {
            // The id prefix keeps two received files with the same name from overwriting each
            // other.
            val target = File(inboxDir, "$id-$safeName")
            val file = FileProvider.getUriForFile(app, "${app.packageName}.files", target)
            // The pending marker and uri are set before the move, so a failed move still leads to
            // the target being deleted.
            writePending(pending, file)
            uri = file
            try {
                Files.move(staged.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // This fallback is not atomic, for filesystems that reject ATOMIC_MOVE.
                Files.move(staged.toPath(), target.toPath())
            }
            file
        } else {
            val tree = DocumentFile.fromTreeUri(app, directory)
            if (tree == null || !tree.exists() || !tree.isDirectory || !tree.canWrite()) throw IOException("The received files folder is unavailable. Choose another folder in Settings.")
            val document = tree.createFile(mime, safeName) ?: throw IOException("Cannot create a file in the received files folder.")
            uri = document.uri
            writePending(pending, document.uri)
            val output = resolver.openOutputStream(document.uri, "w") ?: throw IOException("Cannot write to the received files folder.")
            output.use {
                staged.inputStream().use { input ->
                    StreamCopier.copyLimited(input, it, maxBytes, size) { coroutineContext.ensureActive() }
                }
            }
            document.uri
        }
        uri = location
        val item = InboxItem(id, safeName, mime, size, location.toString())
        // This is the last point where cancellation can stop the receive; the commit then runs to
        // completion.
        coroutineContext.ensureActive()
        withContext(NonCancellable) {
            commitReceive(item, id, mime, safeName, size, source, pending) {
                receiveCommitted = true
            }
        }
        return item
    } catch (error: Throwable) {
        withContext(NonCancellable + Dispatchers.IO) {
            if (!receiveCommitted) {
                // File URIs are deleted directly, and content URIs go through deleteOwnedUri.
                uri?.let { if (it.scheme == "file") File(requireNotNull(it.path)).delete() else if (it.scheme == "content") deleteOwnedUri(it) }
                cleanUpFailedReceive(receiveCommitted, uri, pending, id, mime, safeName, size, error, source)
            }
        }
        // The original error, including cancellation, is rethrown after cleanup.
        throw error
    } finally {
        staged.delete()
    }
}
