package app.home.channels

import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Moves focus to one zone of the home screen: "rail" (the preview card), "categories" or "epg".
 */
class FocusZoneHelper(private val activity: TvHomeActivity) {
    fun requestInitialFocus(zone: String): Boolean = TvHomeCallbacks(activity, 0).invoke(zone) as Boolean
}
