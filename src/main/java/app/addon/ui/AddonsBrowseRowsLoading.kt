package app.addon.ui

import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Delegates with unchanged arguments to loadNextUp.
 */
internal suspend fun AddonsBrowseActivity.loadAddonsBrowseRows(
    excludedIds: Set<String>, excludedKeys: Set<String>, profileName: String
): List<BrowseItem> = loadNextUp(excludedIds, excludedKeys, profileName)
