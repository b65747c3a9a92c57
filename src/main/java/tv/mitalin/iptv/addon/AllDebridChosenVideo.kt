/*
 * Predicate that is true when an AllDebrid file's filename has a video extension.
 */
package tv.mitalin.iptv.addon

internal object AllDebridChosenVideo : (DirectDebridResolver.AdFile) -> Boolean {
    override fun invoke(file: DirectDebridResolver.AdFile): Boolean = with(DirectDebridResolver) { file.filename.hasVideoExtension() }
}
