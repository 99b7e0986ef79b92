/*
 * Streams the shared file into the output through a 64 KiB buffer, checking for cancellation and
 * calling server.requireDownloads() before each read, and throws EOFException when a positive file
 * size is exceeded or not reached.
 */
package com.dortezo.server

import com.dortezo.model.SharedFile
import java.io.EOFException
import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Copies a shared file into the response stream, counting bytes and reporting progress. */
internal class FileCopyBlock(
    private val server: LocalServer,
    private val file: SharedFile,
    private val stream: OutputStream,
    private val progress: (Long) -> Unit,
) {
    /** Bytes written so far, still readable after copy() fails. */
    var count = 0L
        private set

    suspend fun copy() {
        val buffer = ByteArray(64 * 1024)
        server.backend.openShared(file).use { input ->
            while (true) {
                coroutineContext.ensureActive()
                server.requireDownloads()
                val read = input.read(buffer)
                if (read < 0) break
                // A positive size is checked before writing, so no extra bytes are sent: with size
                // 100 and count 96, a read of 8 gives 104 and throws.
                if (file.size > 0L && count + read > file.size) {
                    throw EOFException("The shared file changed during download.")
                }
                stream.write(buffer, 0, read)
                count += read
                progress(count)
            }
            // This catches a file that shrank, such as size 100 with input ending at 90.
            if (file.size > 0L && count != file.size) {
                throw EOFException("The shared file changed during download.")
            }
            stream.flush()
        }
    }
}
