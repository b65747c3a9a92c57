/*
 * Asks the activity's repository for one item's metadata with a false third argument, and returns
 * null whenever the call throws.
 */
package app.server.browse

import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

suspend fun fetchMeta(activity: ServersBrowseActivity, itemId: String, itemType: String): MetaDetail? {
    val result = runCatching {
        activity.repo.meta(itemType, itemId, false)
    }

    return result.getOrNull()
}
