/*
 * Runs loadAddonMeta for the detail activity on the IO dispatcher and suspends the caller until it
 * returns.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class AddonDetailLoader(
    val activity: AddonDetailActivity,
) {
    suspend fun run() =
        withContext(Dispatchers.IO) {
            loadAddonMeta(activity)
        }
}
