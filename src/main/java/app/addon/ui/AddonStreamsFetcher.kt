/*
 * Fetches the streams for one addon id and stream type through the detail activity's addon
 * repository.
 */
package app.addon.ui

import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class AddonStreamsFetcher(
    private val activity: AddonDetailActivity,
    private val addonId: String,
    private val streamType: String
    ) {
    suspend operator fun invoke() = run {
        val repository = activity.addonRepository
        repository.streams(addonId, streamType, false)
        }
    }
