package tv.mitalin.iptv.data

import java.io.File
import java.io.FileFilter

// Mode 0 accepts .json files; any other mode accepts crash log files.
class FileNameFilter(val mode: Int) : FileFilter {
    override fun accept(file: File): Boolean {
        when (mode) {
            0 -> if (file.isFile && file.name.endsWith(".json", true)) return true
            // Crash-log modes do not require a regular file, so directories named crash_ also
            // match.
            1 -> if (file.name.startsWith("crash_")) return true
            else -> if (file.name.startsWith("crash_")) return true
        }
        return false
    }
}
