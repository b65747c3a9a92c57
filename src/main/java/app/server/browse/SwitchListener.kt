/*
 * One checked-change listener shared by two screens, chosen by kind. 0 passes a server's enabled
 * state to ServerListAdapter, 1 toggles a league's visibility and any other value toggles a
 * sport's, each refreshing the sports hub. receiver and argument are cast according to kind, so a
 * mismatched pair throws ClassCastException.
 */
package app.server.browse

import android.widget.CompoundButton
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SwitchListener(val receiver: Any?, val kind: Int, val argument: Any?) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> {
                val adapter = receiver as ServerListAdapter
                val config = argument as MediaServerConfig
                adapter.onEnabledChanged.invoke(config, isChecked)
            }
            1 -> {
                val activity = receiver as SportsHubActivity
                val league = argument as SportsLeague
                // This toggles rather than using isChecked, so stored visibility flips on every
                // event whatever the switch shows.
                activity.sportsPreferences().toggleLeagueVisibility(league.id)
                activity.refreshHub()
            }
            else -> {
                val activity = receiver as SportsHubActivity
                val name = argument as String
                activity.sportsPreferences().toggleSportVisibility(name)
                activity.refreshHub()
                // Sport changes also rebuild the tabs, which league changes do not.
                activity.refreshSportTabs()
            }
        }
    }
}
