/*
 * Refreshes the rail's profile label as a deferred action. It checks whether any rail item is
 * focused, lets ProfileAvatars.binding compute the label from the rail views, and stores the
 * result in the saved original state of the settings mini-profile entry, so later row restores
 * reuse it. The two secondary constructors differ only in argument order, selecting branch 0 or 1.
 * Any nonzero branch first reapplies navigation visibility.
 */
package app.recordings.listeners

import android.view.View
import android.widget.TextView
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.ui.recordings.RecordingsActivity

class RailLabelUpdater(
    private val activity: RecordingsActivity,
    private val railItems: List<Int>,
    private val labelView: TextView,
    private val originalStates: LinkedHashMap<Int, RailOriginalState>,
    private val branch: Int,
) : () -> Unit {
    constructor(
        railItems: List<Int>,
        activity: RecordingsActivity,
        labelView: TextView,
        originalStates: LinkedHashMap<Int, RailOriginalState>,
    ) : this(activity, railItems, labelView, originalStates, 0)

    constructor(
        activity: RecordingsActivity,
        railItems: List<Int>,
        labelView: TextView,
        originalStates: LinkedHashMap<Int, RailOriginalState>,
    ) : this(activity, railItems, labelView, originalStates, 1)

    override fun invoke() {
        if (branch != 0) {
            AppearanceSettings(activity).applyNavigationVisibility(activity)
        }
        val focused = railItems.any { id -> activity.findViewById<View>(id)?.hasFocus() == true }
        val finalProfileText = ProfileAvatars.binding(
            activity,
            labelView,
            railItems.mapTo(ArrayList()) { id -> activity.findViewById<View>(id) },
            focused,
        )
        // When no original state is stored under that id, the computed text is discarded.
        originalStates[R.id.settings_mini_profile]?.text = finalProfileText
    }
}
