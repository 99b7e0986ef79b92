package com.dortezo.ui

/** Returns null as the content type for every item. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument; every input, including null, yields null.
     */
    override fun invoke(item: Any?) = null
}
