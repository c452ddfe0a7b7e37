/*
 * Orders files newest first by comparing their modification times with the arguments swapped.
 */
package dev.galdefen.core.linux.rootfs

import java.io.File

class NewestFirst : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.lastModified(), a.lastModified())
    }
}
