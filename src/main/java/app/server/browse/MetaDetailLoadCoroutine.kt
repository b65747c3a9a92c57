/*
 * After a short delay, loads series metadata for a next-up episode on the IO dispatcher, caches it
 * if absent, and shows it only if the selection still matches.
 */
package app.server.browse

import app.addon.ui.NextUpEpisode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

internal suspend fun metaDetailLoadCoroutine(
    metaKey: NextUpEpisode,
    activity: ServersBrowseActivity,
    id: String
) {
    // Waits 180 ms before fetching; a thrown error or null result ends the call.
    delay(180)
    val detail = withContext(Dispatchers.IO) {
        runCatching { activity.repo.meta(metaKey.seriesType, metaKey.seriesId, false) }.getOrNull()
    } ?: return
    if (AddonMetaCache.get(metaKey.seriesType, metaKey.seriesId) == null) {
        AddonMetaCache.put(metaKey.seriesType, metaKey.seriesId, detail)
    }
    if (activity.selectedMetaId == id) {
        ServersBrowseActivity.showMetaDetail(activity, detail, null, metaKey)
    }
}
