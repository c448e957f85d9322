/*
 * Orders zip entries so that native libraries (.so) come first, then other uncompressed (STORED)
 * entries, then all remaining entries.
 */
package dev.app.cloosi.plugin.services

import java.util.Comparator
import java.util.zip.ZipEntry

class ZipEntryOrder: Comparator<ZipEntry> {
    override fun compare(o1: ZipEntry, o2: ZipEntry): Int {
        fun rank(entry: ZipEntry): Int {
            return when {
                entry.name.endsWith(".so") -> 0
                entry.method == ZipEntry.STORED -> 1
                else -> 2
            }

        }
        return rank(o1).compareTo(rank(o2))
    }
}
