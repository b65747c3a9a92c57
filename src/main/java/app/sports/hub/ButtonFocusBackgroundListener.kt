/*
 * Swaps a view's background as it gains or loses focus. The two public constructors pick the
 * styling: the hub form uses the hub's chip background, and the video-activity form uses that
 * activity's background builder. The active flag is passed into either builder.
 */
package app.sports.hub

import android.view.View
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.sports.SportsVideoActivity

class ButtonFocusBackgroundListener private constructor(
    private val chip: Boolean,
    private val active: Boolean,
    private val hub: SportsHubActivity? = null,
    private val activity: SportsVideoActivity? = null,
) : View.OnFocusChangeListener {
    constructor(hub: SportsHubActivity, active: Boolean) : this(true, active, hub = hub)
    constructor(active: Boolean, activity: SportsVideoActivity) : this(false, active, activity = activity)

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // chip is set only by the hub constructor, so exactly one of hub or activity is non-null
        // for the branch taken.
        view.background = if (chip) hub!!.createChipBackground(active, hasFocus) else activity!!.createBackground(activity, hasFocus, active)
    }
}
