/*
 * Selector function returning a Premiumize file entry's path unchanged.
 */
package tv.mitalin.iptv.addon

internal object PremiumizeChosenPath : (DirectDebridResolver.PmFile) -> String {
    override fun invoke(file: DirectDebridResolver.PmFile): String = file.path
}
