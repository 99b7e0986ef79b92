/*
 * Orders shared files by name without regard to case, lowercasing with Locale.ROOT so that the
 * order does not depend on the device locale.
 */
package com.dortezo.storage

import com.dortezo.model.SharedFile
import java.util.Locale

class SharedFileNameComparator : Comparator<SharedFile> {
    override fun compare(
        a: SharedFile,
        b: SharedFile
    ): Int =
        compareValues(
            a.name.lowercase(Locale.ROOT),
            b.name.lowercase(Locale.ROOT)
        )
}
