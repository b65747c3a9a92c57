package app.addon.ui

import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import java.io.Serializable

/**
 * Delegates with unchanged arguments to loadHomeRows.
 */
internal suspend fun AddonsBrowseActivity.loadAddonsBrowseRows(
    pinnedIds: Set<String>, activeIds: Set<String>, addonName: String
): Serializable = loadHomeRows(pinnedIds, activeIds, addonName)
