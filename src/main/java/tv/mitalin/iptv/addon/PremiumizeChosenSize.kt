/*
 * Selector function returning a Premiumize file entry's size, possibly null.
 */
package tv.mitalin.iptv.addon

internal object PremiumizeChosenSize : (DirectDebridResolver.PmFile) -> Long? {
    override fun invoke(file: DirectDebridResolver.PmFile): Long? = file.size
}
