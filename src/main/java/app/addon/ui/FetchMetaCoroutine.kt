package app.addon.ui

import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

// Loads the item's metadata and caches it; any failure yields null.
internal suspend fun fetchMeta(activity: AddonsBrowseActivity, itemId: String, itemType: String) = runCatching {
            // A null result is returned unchanged and is not cached.
            val item = activity.repository.meta(itemType, itemId, true)
            if (item != null) AddonMetaCache.put(itemType, itemId, item)
            item
        }.getOrNull()
