/*
 * Runs the addons browse fetch on the IO dispatcher and returns its result to the suspended
 * caller.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

class AddonsBrowseLoader(
    val activity: AddonsBrowseActivity,
) {
    suspend fun load() = withContext(Dispatchers.IO, AddonsBrowseFetch(activity, null))
}
