/*
 * Handles focus changes on a team row, with kind choosing the behaviour: 0 and 1 repaint the row
 * by follow or team-alert state, while any other kind selects the team on gaining focus unless it
 * is already selected.
 */
package app.sports.hub

import android.view.View
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SportsFocusListener(
    val activity: SportsHubActivity,
    val selected: SportsTeam,
    val kind: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(
        view: View,
        hasFocus: Boolean
    ) {
        when (kind) {
            0 -> view.background =
                activity.createRowBackground(activity.preferences.follows(selected.id), hasFocus)
            1 -> view.background =
                activity.createRowBackground(activity.alerts.contains("team", selected.id), hasFocus)
            else ->
                if (!hasFocus || activity.selectedTeamKey == selected.id) {
                    activity.updateMyTeamSelection()
                } else {
                    activity.selectTeam(selected, focusMatch = false)
                }
        }
    }
}
