/*
 * After a 220 ms delay, fetches metadata for a previewed item on the IO dispatcher, caches it only
 * if no entry exists, and shows it while that item is still selected.
 */
package app.server.browse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

internal suspend fun previewDetailLoadCoroutine(
    preview: MetaPreview,
    activity: ServersBrowseActivity
) {
    delay(220)
    val detail = withContext(Dispatchers.IO) {
        runCatching { activity.repo.meta(preview.type, preview.id, false) }.getOrNull()
    } ?: return
    if (AddonMetaCache.get(preview.type, preview.id) == null) {
        AddonMetaCache.put(preview.type, preview.id, detail)
    }
    if (activity.selectedMetaId == preview.id) {
        // Shown with no episode, unlike the next-up loader.
        ServersBrowseActivity.showMetaDetail(activity, detail, null, null)
    }
}
