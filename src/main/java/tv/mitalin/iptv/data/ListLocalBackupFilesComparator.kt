/*
 * Sorts files newest first, because b's last-modified time is compared to a's.
 */
package tv.mitalin.iptv.data

import java.io.File

internal val ListLocalBackupFilesComparator = Comparator<File> { a, b ->
    b.lastModified().compareTo(a.lastModified())
}
