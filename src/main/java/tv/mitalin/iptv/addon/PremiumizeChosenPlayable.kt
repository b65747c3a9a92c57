/*
 * Predicate true only when a Premiumize file's path has a video extension and its link is not
 * blank.
 */
package tv.mitalin.iptv.addon

internal object PremiumizeChosenPlayable : (DirectDebridResolver.PmFile) -> Boolean {
    override fun invoke(file: DirectDebridResolver.PmFile): Boolean =
        with(DirectDebridResolver) { file.path.hasVideoExtension() } && file.link.isBlank().not()
}
