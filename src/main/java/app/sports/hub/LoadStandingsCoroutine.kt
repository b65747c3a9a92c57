/*
 * Fetches a league's standings and registers a flag for each standing's team. It stores the list
 * in standingsRef and clears the loading flag. It then re-renders the league section only if the
 * dialog is still showing with the Standings tab selected.
 */
package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal suspend fun loadStandings(
    layout: LinearLayout,
    headerRef: TextView, subtitleRef: TextView, filterLabelRef: TextView,
    dialog: KeyFilterDialog, loadingRef: Ref.BooleanRef, eventsLoadingRef: Ref.BooleanRef,
    teamsLoadingRef: Ref.BooleanRef, standingsRef: Ref.ObjectRef<Any?>, tabRef: Ref.ObjectRef<Any?>,
    eventsRef: Ref.ObjectRef<Any?>, teamsRef: Ref.ObjectRef<Any?>,
    league: SportsLeague, context: SportsHubActivity
) {
    // Any failure except cancellation yields an empty list, and cancellation is rethrown so the
    // coroutine still stops.
    val standings = runCatching { context.sportsProvider.standings(league.id) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrDefault(emptyList())
    standings.forEach {
        context.registerTeamFlag(null, it.team, league.sport, it.badge)
    }
    standingsRef.element = standings
    loadingRef.element = false
    // Otherwise the result only stays in standingsRef.
    if (dialog.isShowing) {
        if (tabRef.element == "Standings") {
            SportsHubActivity.renderLeagueSection(layout, tabRef, eventsRef, context, eventsLoadingRef, league, standingsRef, loadingRef, teamsRef, teamsLoadingRef, headerRef, subtitleRef, filterLabelRef)
        }
    }
}
