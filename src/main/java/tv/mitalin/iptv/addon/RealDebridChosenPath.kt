/*
 * Selector function returning a Real-Debrid file entry's path unchanged.
 */
package tv.mitalin.iptv.addon

internal object RealDebridChosenPath : (DirectDebridResolver.RdFile) -> String {
    override fun invoke(file: DirectDebridResolver.RdFile): String = file.path
}
