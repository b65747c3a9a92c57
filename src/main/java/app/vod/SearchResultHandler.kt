/*
 * Routes a search-screen selection to the activity: kinds 0 and 1 open a MetaPreview's detail with
 * no source key, kind 2 opens a CatalogItem's preview with its own source key, and any other kind
 * puts the given text into the query.
 */
package app.vod

import app.addon.ui.BrowseItem
import app.addon.ui.CatalogItem
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.ui.vod.VodSearchActivity

class SearchResultHandler(private val activity: VodSearchActivity, private val kind: Int) :
    Lambda<Unit>(1), (Any) -> Unit {
    override fun invoke(entry: Any) {
        val owner = activity
        when (kind) {
            0 -> {
                val preview = entry as MetaPreview
                owner.openDetail(preview, null)
            }

            1 -> {
                val preview = entry as MetaPreview
                owner.openDetail(preview, null)
            }

            2 -> {
                val item = entry as BrowseItem
                // Any other BrowseItem subtype is ignored.
                if (item is CatalogItem) {
                    owner.openDetail(item.preview, item.sourceKey)
                }
            }

            else -> {
                val hint = entry as String
                owner.setQuery(hint)
            }
        }
    }
}
