package app.sports.hub

import android.graphics.drawable.Drawable
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Card and panel fills of the hub, outlined in the accent colour while focused. */
object FocusBackgrounds {
    fun cardBackground(activity: SportsHubActivity, focused: Boolean): Drawable =
        activity.buildBorderedBackground(activity.cardColor, focused, 12, 0)

    fun panelBackground(activity: SportsHubActivity, focused: Boolean): Drawable =
        activity.buildBorderedBackground(activity.panelColor, focused, 8, 0)
}
