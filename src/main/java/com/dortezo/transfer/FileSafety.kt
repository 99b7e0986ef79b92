/*
 * Checks incoming data before it is used: it reduces an untrusted file name to a short
 * single-segment name, accepts only http and https links without credentials, caps text at 64 KiB
 * and picks a MIME type. The MIME type comes from header bytes first and from the extension
 * second. The methods share no state, so they can be called in any order.
 */
package com.dortezo.transfer

import java.net.URI
import java.text.Normalizer
import java.util.Locale

internal object FileSafety {
    fun sanitizeFilename(value: String): String {
        // Backslashes become slashes before the last segment is taken, so "..\\dir\\a.txt" gives
        // "a.txt". NFKC runs before the replacement, so a compatibility form that folds into a
        // slash or colon is still replaced with an underscore. Control characters and bidi
        // embedding or isolate marks are replaced too.
        val normalized = value.replace('\\', '/').substringAfterLast('/')
            .let { Normalizer.normalize(it, Normalizer.Form.NFKC) }
            .replace(Regex("[\\p{Cc}/\\\\:\u202A-\u202E\u2066-\u2069]"), "_")
            .trim()
            .trim(*charArrayOf('.', ' '))
        val fallback = normalized.ifBlank { "received-file" }
        val result = StringBuilder()
        var bytes = 0
        // Cut at whole code points so the UTF-8 size and the char length stay within bounds.
        for (codePoint in fallback.codePoints().toArray()) {
            val character = String(Character.toChars(codePoint))
            val characterBytes = character.toByteArray(Charsets.UTF_8).size
            // Both limits apply at once: an emoji costs 4 bytes and 2 chars, so 40 emoji fill the
            // 160-byte mark but stop at 180 bytes after 45.
            if (bytes + characterBytes > 180 || result.length + character.length > 160) break
            result.append(character)
            bytes += characterBytes
        }
        // Cutting the name short can expose a trailing dot or space, so the name is trimmed again
        // and the fallback is applied again.
        return result.toString().trim().trim(*charArrayOf('.', ' ')).ifBlank { "received-file" }
    }

    fun isWebUrl(value: String): Boolean =
        runCatching {
            // A malformed string throws inside runCatching and yields false. An opaque URI such as
            // "http:foo" has no host.
            val uri = URI(value.trim())
            uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") &&
                !uri.host.isNullOrBlank() && uri.userInfo == null
        }.getOrDefault(false)

    fun validateText(value: String): String {
        require(value.isNotBlank()) { "Enter text or a URL." }
        // The limit counts UTF-8 bytes, not chars, so non-ASCII text reaches it sooner.
        require(value.toByteArray(Charsets.UTF_8).size <= 64 * 1024) { "Text is limited to 64 KiB." }
        return value
    }

    fun detectMime(name: String, header: ByteArray): String {
        // A header shorter than the signature never matches. Masking with 0xff turns signed bytes
        // into 0..255 before comparing.
        fun has(vararg bytes: Int) = header.size >= bytes.size &&
            bytes.indices.all { header[it].toInt() and 0xff == bytes[it] }
        fun ascii(offset: Int, length: Int) = header.copyOfRange(offset, offset + length)
            .toString(Charsets.US_ASCII)
        // Magic numbers in the header win; the extension is only a fallback.
        return when {
            has(0xff, 0xd8, 0xff) -> "image/jpeg"
            has(0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) -> "image/png"
            // minOf keeps copyOfRange inside short headers, and a header under 6 bytes can never
            // equal either string.
            ascii(0, minOf(6, header.size)) in setOf("GIF87a", "GIF89a") -> "image/gif"
            // The size check comes first so that reading bytes 8 to 11 stays in range.
            header.size >= 12 && ascii(0, 4) == "RIFF" && ascii(8, 4) == "WEBP" -> "image/webp"
            has(0x25, 0x50, 0x44, 0x46, 0x2d) -> "application/pdf"
            else -> when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                "heic", "heif" -> "image/heif"
                "avif" -> "image/avif"
                "mp4", "m4v" -> "video/mp4"
                "mov" -> "video/quicktime"
                "webm" -> "video/webm"
                "mkv" -> "video/x-matroska"
                "mp3" -> "audio/mpeg"
                "m4a" -> "audio/mp4"
                "wav" -> "audio/wav"
                "ogg" -> "audio/ogg"
                "pdf" -> "application/pdf"
                "txt", "log", "md", "csv" -> "text/plain"
                "zip" -> "application/zip"
                "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                else -> "application/octet-stream"
            }
        }
    }

}
