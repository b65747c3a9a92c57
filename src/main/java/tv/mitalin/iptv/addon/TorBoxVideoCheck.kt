/*
 * Treats a TorBox file as video if its MIME type starts with "video/" in any case, or if its name
 * or shortName has a video extension.
 */
package tv.mitalin.iptv.addon

internal object TorBoxVideoCheck : (DirectDebridResolver.TbFile) -> Boolean {
    override fun invoke(file: DirectDebridResolver.TbFile): Boolean {
        return file.mimeType.startsWith("video/", ignoreCase = true) || with(DirectDebridResolver) { file.name.hasVideoExtension() || file.shortName.hasVideoExtension() }
    }
}
