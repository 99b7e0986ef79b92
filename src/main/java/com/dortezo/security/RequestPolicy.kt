/*
 * Yes-or-no checks on request headers, file names and file ids; none of them throws.
 */
package com.dortezo.security

object RequestPolicy {
    /**
     * Host must match exactly, a sent origin must equal the http form of expectedHost, and a
     * missing fetchSite passes.
     */
    fun sameOrigin(host: String?, origin: String?, expectedHost: String, fetchSite: String?): Boolean {
        if (host != expectedHost) return false
        if (origin != null && origin != "http://$expectedHost") return false
        return fetchSite == null || fetchSite == "same-origin" || fetchSite == "none"
    }

    /**
     * A leading dot also rules out "." and "..", and the 180 limit counts UTF-16 chars.
     */
    fun validFilename(name: String): Boolean = name.isNotBlank() && name.length <= 180 && name != "." && name != ".." &&
        !name.startsWith('.') && name.none { it == '/' || it == '\\' || it == ':' || it.isISOControl() } &&
        !name.contains('\u202E') && !name.contains('\u202D')

    fun validFileId(id: String): Boolean = id.length in 1..128 && id.all { it.isLetterOrDigit() || it == '-' || it == '_' }
}
