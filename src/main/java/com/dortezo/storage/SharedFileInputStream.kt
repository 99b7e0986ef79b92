/*
 * Wraps a shared file's stream so that every read and skip first checks, under sharedGate, that
 * authorizedShared still maps the file's id to its URI. Once the entry is removed or changed, for
 * example by the clear in addShared, the next read or skip throws SecurityException.
 */
package com.dortezo.storage

import com.dortezo.model.SharedFile
import java.io.FilterInputStream
import java.io.InputStream

class SharedFileInputStream(
    input: InputStream,
    private val repository: ContentRepository,
    private val file: SharedFile
) : FilterInputStream(input) {
    private fun checkAccess() {
        synchronized(repository.sharedGate) {
            if (
                repository.authorizedShared[
                file.id
                ] != file.uri
            ) {
                throw SecurityException("This file is no longer shared.")
            }
        }
    }

    override fun read(): Int {
        checkAccess()
        return super.read()
    }

    /**
     * FilterInputStream.read(ByteArray) delegates to this overload, so whole-buffer reads are
     * checked too.
     */
    override fun read(
        buffer: ByteArray,
        offset: Int,
        length: Int
    ): Int {
        checkAccess()
        return super.read(
            buffer,
            offset,
            length
        )
    }

    override fun skip(count: Long): Long {
        checkAccess()
        return super.skip(count)
    }
}
