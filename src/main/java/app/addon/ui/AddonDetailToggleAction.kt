/*
 * A zero-argument callable that marks or unmarks one season as watched through
 * AddonDetailActivity.setSeasonWatched.
 */
package app.addon.ui

import tv.mitalin.iptv.ui.addon.AddonDetailActivity

internal class AddonDetailToggleAction(
    private val activity: AddonDetailActivity,
    private val seasonNum: Int,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        // Mode 0 clears the watched state; every other value sets it.
        when (mode) {
            0 -> AddonDetailActivity.setSeasonWatched(activity, seasonNum, false)
            else -> AddonDetailActivity.setSeasonWatched(activity, seasonNum, true)
        }
    }
}
