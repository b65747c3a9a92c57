/*
 * Implements the sports hub's one-argument callbacks, with [mode] choosing the behaviour. They act
 * on the activity's list, leagues, team cache and preferences. Every mode except 3 returns Unit;
 * mode 3 returns a label string.
 */
package app.sports.hub

import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import kotlin.jvm.internal.Lambda

// One-argument callbacks of the sports hub; [mode] selects which one runs.
class HubLeagueLambda(
    private val activity: SportsHubActivity,
    private val mode: Int,
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override operator fun invoke(arg: Any?) = when (mode) {
        0 -> Unit.also {
            // A league's section row is the SportsDay item whose date is "league:" plus the name.
            // When no such row exists, nothing scrolls or gets focus.
            val index = activity.adapter.currentList.indexOfFirst { it is SportsDay && it.date == "league:${arg as String}" }
            // The focus step is posted so it runs after the scroll request rather than in the same
            // pass.
            if (index >= 0) { activity.list.scrollToPosition(index); activity.list.post(FocusRunnable(index, 2, activity)) }

        }

        1 -> Unit.also {
            activity.leagues.firstOrNull { it.name == arg as String }
                ?.let(activity::showLeague)
        }

        2 -> Unit.also {
            activity.leagues.firstOrNull { it.name == arg as String }
                ?.let { activity.refreshStandings(it) }
        }

        3 -> {
            // When the team is not cached, the key stands in for the name: key "abc" with no cache
            // entry yields "abc:abc".
            val team = activity.teamCache[arg as String]
            "$arg:${team?.name ?: arg}"
        }

        4 -> Unit.also {
            val name = arg as String
            // A known sport name opens a four-action section handled by CallbackLambda mode 0. The
            // pin and reminder labels flip with the current saved state. Any other name is looked
            // up as a league whose follow state is toggled.
            if (name in activity.getSportNames()) {
                activity.addFilteredSection(
                    prefix = name,
                    suffixes = listOf(
                        "View $name matches",
                        "Follow $name teams & competitions",
                        if (name in activity.getPreferences().savedSports()) "Unpin sport" else "Pin sport",
                        if (activity.getAlerts().contains("sport", name)) "Turn off sport reminders" else "Remind me about this sport",
                    ),
                    callback = CallbackLambda(activity, 0, name),
                )
            } else {
                // Names that match neither a sport nor a league are ignored.
                activity.leagues.firstOrNull { it.name == name }?.let {
                    activity.getPreferences().toggleLeague(it.id)
                    activity.refreshState()
                    activity.refreshList()
                }
            }
        }

        else -> Unit.also {
            // Resets the hub. It cancels the running load, clears the selections and cached events
            // and sports, re-reads the personalisation flag, rebuilds state and list, then
            // restarts live scores and the feed.
            activity.focusIndex = R.id.eventList2
            activity.loadJob?.cancel()
            activity.dismissDialogs()
            activity.selectedSport = null
            activity.selectedTeam = null
            activity.selectedLeague = null
            activity.events = emptyList()
            activity.allSports = emptyList()
            activity.homeForYou = activity.getPreferences().hasPersonalisedInterests()
            activity.binding?.invoke()
            activity.refreshOnAccessChange()
            activity.refreshState()
            activity.refreshList()
            activity.startLiveScores()
            activity.loadFeed(false)
        }
    }
}
