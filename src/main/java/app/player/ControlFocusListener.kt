package app.player

import android.view.View
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * Focus on a control of the add-on player's bar: the focused control is raised a little, and
 * moving focus among the controls keeps them up (the auto-hide starts again). Kind 0 is the
 * metadata button, kind 1 the bar's buttons and the post-play card; both behave alike.
 */
class ControlFocusListener(
    private val activity: AddonPlayerActivity,
    @Suppress("unused") private val kind: Int,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val scale = if (hasFocus) 1.12f else 1f
        view.animate().scaleX(scale).scaleY(scale).setDuration(120L).start()
        if (hasFocus) AddonPlayerActivity.scheduleControlsHide(activity)
    }
}
