package tv.mitalin.iptv.data

import java.io.File

/**
 * Holds a replaceable file and its name, plus the provider that finalises it.
 */
internal class CachedFileRef(
    var file: File,
    val name: String,
    private val provider: () -> File
) {
    fun commit(): File = provider()
}
