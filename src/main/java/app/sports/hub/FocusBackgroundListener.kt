/*
 * Gives hub views their focus behaviour through one listener class, where the kind fixed at
 * construction picks what every focus change does. Most kinds replace the view's background with a
 * drawable built for the current hasFocus. Kinds 3, 10 and 15 instead pass the view to
 * updateFocusedView, and kind 0 only runs the activity's optional callback. Any kind outside 0 to
 * 17 gets the panel background.
 */
package app.sports.hub

import android.view.View
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Focus-change handler shared by the hub's views; [kind] selects what a focus change does. */
class FocusBackgroundListener(
    val activity: SportsHubActivity,
    val kind: Int,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {
            // When focusChangeCallback is null, the safe call does nothing and the background is
            // left as it is.
            0 -> activity.focusChangeCallback?.invoke()
            1 -> view.background = SportsHubActivity.thinPrimaryBorderBackground(activity, hasFocus)
            2 -> view.background = SportsHubActivity.thinBorderBackground(activity, hasFocus)
            // Runs on both gaining and losing focus, because hasFocus is not passed on.
            3 -> activity.updateFocusedView(view, false)
            // Kinds 6, 7 and 16 make the same call with 12 instead of 14. accentColor is read on
            // each focus change.
            4 -> view.background =
                SportsHubActivity.buildBorderedBackground(activity, activity.accentColor, hasFocus, 14, 8)
            5 -> view.background = SportsHubActivity.firmBackground(activity, hasFocus)
            6 -> view.background =
                SportsHubActivity.buildBorderedBackground(activity, activity.accentColor, hasFocus, 12, 8)
            7 -> view.background =
                SportsHubActivity.buildBorderedBackground(activity, activity.accentColor, hasFocus, 12, 8)
            8 -> view.background = SportsHubActivity.thinNoRadiusBackground(activity, hasFocus)
            9 -> view.background = SportsHubActivity.drawerBackground(activity, hasFocus)
            10 -> activity.updateFocusedView(view, false)
            11 -> view.background = SportsHubActivity.bgrBackground(activity, hasFocus)
            12 -> view.background = SportsHubActivity.programsHeaderBackground(activity, hasFocus)
            13 -> view.background = SportsHubActivity.overlayPosterBackground(activity, hasFocus)
            14 -> view.background = SportsHubActivity.countryRowBackground(activity, hasFocus)
            15 -> activity.updateFocusedView(view, false)
            16 -> view.background =
                SportsHubActivity.buildBorderedBackground(activity, activity.accentColor, hasFocus, 12, 8)
            // Kind 17 and the fallback build their drawables with FocusBackgrounds rather than
            // SportsHubActivity.
            17 -> view.background = FocusBackgrounds.cardBackground(activity, hasFocus)
            else -> view.background = FocusBackgrounds.panelBackground(activity, hasFocus)
        }
    }
}
