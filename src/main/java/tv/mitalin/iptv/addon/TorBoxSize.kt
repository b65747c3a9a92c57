/*
 * Selector function returning a TorBox file entry's size, possibly null.
 */
package tv.mitalin.iptv.addon

internal object TorBoxSize : (DirectDebridResolver.TbFile) -> Long? {
    override fun invoke(file: DirectDebridResolver.TbFile): Long? = file.size
}
