/*
 * Predicate that is true when a Real-Debrid file's path has a video extension.
 */
package tv.mitalin.iptv.addon

internal object RealDebridChosenVideo : (DirectDebridResolver.RdFile) -> Boolean {
    override fun invoke(file: DirectDebridResolver.RdFile): Boolean = with(DirectDebridResolver) { file.path.hasVideoExtension() }
}
