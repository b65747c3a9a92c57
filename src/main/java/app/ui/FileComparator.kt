package app.ui

import java.io.File
import java.util.Comparator
import java.util.Locale

// Mode 0 sorts newest first; any other mode sorts by name, ignoring case.
class FileComparator(val mode: Int) : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        when (mode) {
            // The arguments are swapped to sort newest first. A missing file reports 0 and sorts
            // last.
            0 -> second.lastModified().compareTo(first.lastModified())
            else -> first.name.lowercase(Locale.ROOT).compareTo(second.name.lowercase(Locale.ROOT))
        }
}
