/*
 * Asks the detail activity's repository for metadata of its current content.
 */
package app.addon.ui

import tv.mitalin.iptv.ui.addon.AddonDetailActivity

suspend fun loadAddonMeta(activity: AddonDetailActivity) =
    activity.repository.meta(activity.contentType, activity.contentId)
