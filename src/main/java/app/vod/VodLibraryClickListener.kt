package app.vod

import android.view.View
import tv.mitalin.iptv.ui.vod.VodLibraryActivity

/** Handles clicks on the filter tabs; any other type closes the screen. */
internal class TabClickListener(
    private val activity: VodLibraryActivity,
    private val type: Int
) : View.OnClickListener {
    /**
     * Type values must match the tab order. Any unknown type closes the activity instead of being
     * ignored.
     */
    override fun onClick(v: View) = when (type) {
        0    -> activity.setFilter("all")
        1    -> activity.setFilter("vod")
        2    -> activity.setFilter("series")
        else -> activity.finish()
    }
}
