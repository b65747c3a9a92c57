/*
 * Click handler for hub navigation. Kind 0 selects tab as the sport and reloads the Games view;
 * any other kind switches to the named tab.
 */
package app.sports.hub

import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SportsNavClickListener(
    private val act: SportsHubActivity,
    private val tab: String,
    private val kind: Int
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        when (kind) {
            0 -> {
                // Stops any feed load still running so it cannot finish against the newly chosen
                // sport. The steps that follow mirror SportsActionCallback kind 4, plus clearing
                // selectedTeam2.
                act.loadJob?.cancel()
                act.selectedTeam2 = null
                act.selectedSport = tab
                act.homeForYou = false
                act.currentTab = "Games"
                act.mode = if (act.gamesFilter == "Live") "Live scores" else "Fixtures"
                act.selectedLeague = null
                act.selectedTeam = null
                act.sportsBackdrop.setImageUrl(act.selectedSport)
                act.refreshNavigation()
                act.startLiveScores()
                act.loadFeed(false)
            }
            else -> act.switchTab(tab)
        }
    }
}
