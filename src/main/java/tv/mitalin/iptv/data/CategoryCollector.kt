/*
 * Function object that passes one catalog row's category id and genre, with the shared seen and
 * sorted sets, to collectTags; kind 0 casts rows to SeriesItem, other kinds to VodStream.
 */
package tv.mitalin.iptv.data

import java.util.TreeSet
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream

class CategoryCollector(
    private val seen: HashSet<String>,
    private val sorted: TreeSet<String>,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> (value as SeriesItem).let { collectTags(seen, sorted, it.categoryId, it.genre) }
            else -> (value as VodStream).let { collectTags(seen, sorted, it.categoryId, it.genre) }
        }
    }
}
