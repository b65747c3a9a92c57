/*
 * Selector function returning an AllDebrid file entry's size, possibly null.
 */
package tv.mitalin.iptv.addon

internal object AllDebridChosenSize : (DirectDebridResolver.AdFile) -> Long? {
    override fun invoke(file: DirectDebridResolver.AdFile): Long? = file.size
}
