package tv.mitalin.iptv.data

import java.io.File

/**
 * Holds a replaceable file and its name, plus a file provider kept private.
 */
internal class CachedFileRef(
    var file: File,
    val name: String,
    private val provider: () -> File
)
