/*
 * Selector function returning a Real-Debrid file entry's byte count, possibly null.
 */
package tv.mitalin.iptv.addon

internal object RealDebridChosenBytes : (DirectDebridResolver.RdFile) -> Long? {
    override fun invoke(file: DirectDebridResolver.RdFile): Long? = file.bytes
}
