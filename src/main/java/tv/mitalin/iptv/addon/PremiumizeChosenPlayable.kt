package tv.mitalin.iptv.addon

/**
 * A playable file needs a video extension and a non-blank link.
 */
internal object PremiumizeChosenPlayable : (DirectDebridResolver.PmFile) -> Boolean {
    override fun invoke(file: DirectDebridResolver.PmFile): Boolean =
        DirectDebridResolver.hasVideoExtension(file.path) && file.link.isBlank().not()
}
