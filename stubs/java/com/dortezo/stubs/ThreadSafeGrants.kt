/*
 * Part of the stand-in Android host: Android's ContentResolver takes persistable grants from any thread, while
 * Robolectric's keeps them in a plain list; this takes them one at a time (the app adds picked files in parallel).
 */
package com.dortezo.stubs

import android.content.ContentResolver
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

@Implements(ContentResolver::class)
open class ThreadSafeGrants : ShadowContentResolver() {
    @Implementation
    override fun takePersistableUriPermission(uri: Uri, modeFlags: Int) = synchronized(ThreadSafeGrants::class.java) {
        super.takePersistableUriPermission(uri, modeFlags)
    }
}
