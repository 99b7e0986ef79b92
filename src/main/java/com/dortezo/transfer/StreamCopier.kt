/*
 * Copies one stream into another in 64 KiB chunks under a byte limit and reports the running total
 * after each write. The caller can abort the copy by throwing from checkCancelled.
 */
package com.dortezo.transfer

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

object StreamCopier {
    fun copyLimited(
        input: InputStream,
        output: OutputStream,
        maxBytes: Long,
        expectedBytes: Long? = null,
        onProgress: (Long) -> Unit = {},
        checkCancelled: () -> Unit = {},
    ): Long {
        require(maxBytes > 0) { "The upload limit must be positive." }
        require(expectedBytes == null || expectedBytes >= 0) { "Invalid file size." }
        // A declared size over the limit fails before any byte is read.
        if (expectedBytes != null && expectedBytes > maxBytes) throw UploadTooLargeException()
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            checkCancelled()
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            // Comparing against the remaining room keeps total at or below maxBytes, and it avoids
            // adding first.
            if (read > maxBytes - total) throw UploadTooLargeException()
            output.write(buffer, 0, read)
            total += read
            onProgress(total)
        }
        // Checked again so that a cancel during the final read still aborts.
        checkCancelled()
        if (expectedBytes != null && total != expectedBytes) {
            throw EOFException("The file was interrupted or its size changed. Please retry.")
        }
        output.flush()
        return total
    }
}
