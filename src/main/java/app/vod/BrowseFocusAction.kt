/*
 * Runs as a callback that checks whether any listed view holds focus, gets a label from
 * ProfileAvatars.binding using that state, and writes it into the stored style for the profile
 * name entry. The constructor used decides whether navigation visibility is reapplied first.
 */
package app.vod

import app.server.ui.ServerRailCellStyle
import android.view.View
import android.widget.TextView
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

internal class BrowseFocusAction(
    private val mode: Int,
    private val focusIds: List<Int>,
    private val activity: SeriesBrowseActivity,
    private val titleView: TextView,
    private val viewStates: MutableMap<Int, ServerRailCellStyle>
) : () -> Unit {
    /**
     * Argument order alone picks the mode: putting the focus ids first gives mode 0, which skips
     * the navigation visibility step.
     */
    constructor(
        focusIds: List<Int>,
        activity: SeriesBrowseActivity,
        titleView: TextView,
        viewStates: MutableMap<Int, ServerRailCellStyle>
    ) : this(0, focusIds, activity, titleView, viewStates)

    constructor(
        activity: SeriesBrowseActivity,
        focusIds: List<Int>,
        titleView: TextView,
        viewStates: MutableMap<Int, ServerRailCellStyle>
    ) : this(1, focusIds, activity, titleView, viewStates)

    override fun invoke() {
        if (mode != 0) {
            AppearanceSettings(activity).applyNavigationVisibility(activity)
        }
        // A missing view counts as not focused, since a null hasFocus result is not equal to true.
        val isAnyHovered = focusIds.any {
            activity.findViewById<View>(it)?.hasFocus() == true
        }
        val label = ProfileAvatars.binding(
            activity,
            titleView,
            ArrayList(focusIds.map { activity.findViewById<View?>(it) }),
            isAnyHovered
        )
        // Only an existing entry is replaced; if the map holds no style for the profile name,
        // nothing is added.
        viewStates[R.id.navProfileName]?.let { state ->
            viewStates[R.id.navProfileName] = state.copy(text = label)
        }
    }
}
