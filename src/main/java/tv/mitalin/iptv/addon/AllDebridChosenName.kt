/*
 * Selector function returning an AllDebrid file entry's filename unchanged.
 */
package tv.mitalin.iptv.addon

internal object AllDebridChosenName : (DirectDebridResolver.AdFile) -> String {
    override fun invoke(file: DirectDebridResolver.AdFile): String = file.filename
}
