/*
 * Waits briefly, fetches metadata for the selected item off the main thread, and caches it only if
 * no entry exists yet. It shows the detail only if the activity's current key still equals the key
 * captured when the item was selected.
 */
package app.server.browse

import app.addon.ui.ResumeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

suspend fun loadDelayedMeta(
    itemId: String,
    itemType: String,
    currentActivity: ServersBrowseActivity,
    selectedKey: String,
    selectedItem: ResumeItem
) {
    delay(180)

    val detail = withContext(Dispatchers.IO) {
        fetchMeta(
            activity = currentActivity,
            itemId = itemId,
            itemType = itemType
        )
    }

    if (detail == null) return

    val cached = AddonMetaCache.get(itemType, itemId)

    // An existing cache entry is left untouched, but the freshly fetched detail is still the one
    // displayed.
    if (cached == null) {
        AddonMetaCache.put(itemType, itemId, detail)
    }

    // Only show the result if the selection has not changed meanwhile.
    if (currentActivity.currentKey == selectedKey) {
        currentActivity.showMetaDetail(
            detail,
            selectedItem,
            null
        )
    }
}
