package app.addon.ui

import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Delegates with unchanged arguments to loadNextUp.
 */
internal suspend fun AddonsBrowseActivity.loadAddonsBrowseRows(
    pinnedIds: Set<String>, activeIds: Set<String>, addonName: String
): List<BrowseItem> = loadNextUp(pinnedIds, activeIds, addonName)
