/*
 * One focus-change listener dispatches on branch to four behaviours and casts its four untyped
 * fields differently in each. Branch 0 widens or collapses a RecordingsActivity side rail as focus
 * enters or leaves it. Branch 1 calls an optional delegate and, on gaining focus, routes the up
 * direction of two text views to a button. Other branches refresh SportsHubActivity follow and pin
 * buttons. Arguments must match their branch's casts, or the first focus change throws
 * ClassCastException.
 */
package app.recordings.listeners

import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class FocusActionListener(
    private val owner: Any?,
    private val primaryView: Any?,
    private val secondaryView: Any?,
    private val tertiaryView: Any?,
    private val branch: Int,
) : View.OnFocusChangeListener {
    /**
     * Builds the else-branch form, placing removeButton first and league second to match that
     * branch's casts.
     */
    constructor(
        activity: SportsHubActivity,
        league: SportsLeague,
        removeIcon: TextView,
        removeButton: LinearLayout,
    ) : this(activity, removeButton, league, removeIcon, 3)

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        when (branch) {
            0 -> {
                val activity = owner as RecordingsActivity
                val railItems = secondaryView as List<Int>
                val content = tertiaryView as LinkedHashMap<Int, RailOriginalState>
                // Focus events can arrive during teardown or while the rail is detached, and both
                // cases skip all layout work.
                if (activity.isFinishing || activity.isDestroyed) return
                val railView = primaryView as LinearLayout
                if (!railView.isAttachedToWindow) return
                // The rail counts as focused when any listed id's view holds focus, and the first
                // such id is saved as lastFocusId.
                val hasRailFocus = railItems.any { id -> activity.findViewById<View>(id)?.hasFocus() == true }
                if (hasRailFocus) activity.lastFocusId = railItems.first { id -> activity.findViewById<View>(id)?.hasFocus() == true }

                // The 120 ms bounds transition must begin before the width changes so the resize
                // animates.
                val transition = ChangeBounds().apply { duration = 120 }
                TransitionManager.beginDelayedTransition(railView, transition)

                val lp = railView.layoutParams
                // The expanded width is 228 and the collapsed width is 56, both passed through
                // activity.dp.
                lp.width = activity.dp(if (hasRailFocus) 228 else 56)
                // Reassigning layoutParams requests a new layout, which mutating lp alone would
                // not do.
                railView.layoutParams = lp

                // Restyles each row from its saved original state for the new expanded or
                // collapsed mode.
                RecordingsActivity.applyRowLayouts(railView, railItems, activity, content, hasRailFocus)
            }
            1 -> {
                val followText = primaryView as TextView
                val followButton = secondaryView as View
                val secondText = tertiaryView as TextView
                val delegate = owner as View.OnFocusChangeListener?
                delegate?.onFocusChange(view, hasFocus)
                if (hasFocus) {
                    // Routing is set only on gaining focus, so losing focus leaves the last
                    // routing in place.
                    followText.nextFocusUpId = followButton.id
                    secondText.nextFocusUpId = followButton.id
                }
            }
            2 -> {
                val activity = owner as SportsHubActivity
                val followText = secondaryView as FrameLayout
                val followButton = tertiaryView as FrameLayout
                val team = primaryView as SportsTeam
                SportsHubActivity.bindTeamFollowButton(activity, team, followText, followButton)
            }
            else -> {
                val activity = owner as SportsHubActivity
                val removeIcon = tertiaryView as TextView
                val removeButton = primaryView as LinearLayout
                val league = secondaryView as SportsLeague
                SportsHubActivity.updatePinButton(activity, league, removeIcon, removeButton)
            }
        }
    }
}
