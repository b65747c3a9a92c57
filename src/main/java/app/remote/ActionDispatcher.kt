package app.remote

import app.addon.ui.CatalogAdapter
import app.addon.ui.HomeRowAdapter
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.addon.AddonManagerActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Two-argument callbacks of several screens sharing one class; [kind] selects the body run on
 * [target]: 1 remembers a home row's card position (row key, index), 2 tracks the focused add-on
 * library item (entity, position), 3 enables or disables an add-on in the manager (URL, enabled),
 * 4 prepares a catalog poster grid for focus leaving it, 10 shows the VOD full grid's focused card
 * (item, position).
 */
class ActionDispatcher(val kind: Int, val target: Any) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        when (kind) {
            1 -> (target as HomeRowAdapter).run { savedPositions[first as String] = resolvePosition((second as Number).toInt(), first) }
            2 -> {
                val activity = target as AddonLibraryActivity
                activity.focusedContentId = (first as AddonLibraryEntity).contentId
                activity.focusedIndex = (second as Number).toInt()
            }
            3 -> {
                val activity = target as AddonManagerActivity
                val url = first as String
                activity.repository.setAddonEnabled(url, second as Boolean)
                activity.refreshAddons()
                activity.showStatus(url, R.id.addon_row_toggle)
            }
            4 -> (target as CatalogAdapter).prepareExit()
            10 -> {
                // The VOD full grid's focused card: remembered, and its details shown after 120 ms.
                val activity = target as VodBrowseActivity
                activity.detailsCache = first as app.vod.ContentItem
                activity.mainHandler.postDelayed(app.vod.DispatchRunnable(activity, first, (second as Number).toInt(), 0), 120L)
            }
        }
    }
}
