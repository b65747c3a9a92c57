package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * target must be a NextUpEpisode, otherwise the cast throws; a null detail neither caches nor
 * renders.
 */
suspend fun AddonsBrowseActivity.loadMetaDetail(target: BrowseItem) {
    repository.meta((target as NextUpEpisode).seriesType, target.seriesId)?.let { detail ->
        AddonMetaCache.put(target.seriesType, target.seriesId, detail)
        // Cached before the switch; only rendering runs on Main.
        withContext(Dispatchers.Main) {
            bindNextUpPreview(target, detail)
        }
    }
}
