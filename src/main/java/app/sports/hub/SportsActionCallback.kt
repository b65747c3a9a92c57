/*
 * Runs one of several hub navigation or preference actions, chosen by kind, with tab as the
 * argument. Navigation kinds update the activity's selection fields, then call refreshNavigation
 * and reload the feed or league. Only kind 5 returns a real value; every other branch returns
 * Unit.
 */
package app.sports.hub


class SportsActionCallback(
    val act: tv.mitalin.iptv.ui.sports.SportsHubActivity,
    val tab: String,
    val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            // Kind 0 hands the tab to a HubLeagueLambda built with kind 4.
            0 -> HubLeagueLambda(act, 4)(tab)

            1 -> {
                act.selectedSport = tab
                act.selectedLeague = null
                act.selectedTeam = null
                // Kinds 1 and 4 differ: kind 4 also leaves the home view, switches to Games, and
                // updates the backdrop.
                act.dayCache[2] = 0
                act.refreshNavigation()
                act.startLiveScores()
                act.loadFeed(false)
            }
            2 -> {
                act.fixtureFilter = tab
                // "Past Results" selects results mode with allUpcoming off; any other filter shows
                // fixtures.
                act.mode = if (tab == "Past Results") "Results" else "Fixtures"
                act.allUpcoming = tab != "Past Results"
                act.refreshNavigation()
                act.loadFeed(false)
            }
            3 -> {
                act.selectedDay = tab
                act.refreshNavigation()
                act.loadSelectedLeague()
            }
            4 -> {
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
            // Returns isSportSaved's result instead of Unit.
            5 -> return SportsHubRenderer.isSportSaved(act, tab)
            else -> {
                // After the sport preference is toggled, every loaded event is passed to the alert
                // scheduler again so existing reminders follow the new setting.
                act.alerts.toggle("sport", tab)
                act.events.forEach(act.alerts::schedule)
                act.showToast("Sport reminder preference saved.")
            }
        }
        return Unit
    }
}
