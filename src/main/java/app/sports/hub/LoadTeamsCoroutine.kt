/*
 * Builds a league's team list from the provider's teams plus the home and away teams of the loaded
 * events, and registers a flag for every entry. Entries that share a conservative team key are
 * merged into one representative carrying the best badge. The merged list, sorted by name, goes
 * into teamsRef and the loading flag is cleared. The league section is re-rendered only while the
 * dialog shows the Teams tab.
 */
package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal suspend fun loadTeams(
    layout: LinearLayout,
    headerRef: TextView, subtitleRef: TextView, filterLabelRef: TextView,
    dialog: KeyFilterDialog, loadingRef: Ref.BooleanRef, eventsLoadingRef: Ref.BooleanRef,
    standingsLoadingRef: Ref.BooleanRef, eventsRef: Ref.ObjectRef<Any?>, teamsRef: Ref.ObjectRef<Any?>,
    tabRef: Ref.ObjectRef<Any?>, standingsRef: Ref.ObjectRef<Any?>,
    league: SportsLeague, context: SportsHubActivity
) {
    // eventsRef must hold an Iterable of SportsEvent here, and a side with a blank id yields null,
    // which filterNotNull drops later.
    val eventTeams = (eventsRef.element as Iterable<SportsEvent>)
        .flatMap { event ->
            listOf(
                event.homeId.takeIf { it.isNotBlank() }?.let {
                    SportsTeam(id = it, name = event.home, badge = event.homeBadge, sport = league.sport, leagueId = league.id, country = event.country, source = event.source)
                },
                event.awayId.takeIf { it.isNotBlank() }?.let {
                    SportsTeam(id = it, name = event.away, badge = event.awayBadge, sport = league.sport, leagueId = league.id, country = event.country, source = event.source)
                }
            )
        }
    val discovered = runCatching { context.sportsProvider.teams(league) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrDefault(emptyList())
    (discovered + eventTeams.filterNotNull()).forEach {
        // Flags are registered before merging, so every duplicate is registered too.
        context.registerTeamFlag(it.id, it.name, it.sport, it.badge)
    }
    val groupedTeams = (discovered + eventTeams.filterNotNull())
        .groupBy { SportsText.conservativeTeamKey(it.name, league.sport) }
        .values
        .map { group ->
            // Prefer a badge the activity accepts, then any non-blank one.
            val bestBadge = group.firstOrNull { team -> team.badge?.let { context.isHttpUrl(it) } == true }?.badge
                ?: group.firstOrNull { !it.badge.isNullOrBlank() }?.badge
            // Take a group of A without a badge, B with a non-blank badge that isHttpUrl rejects,
            // and C with an accepted badge: B is kept, copied with C's badge. A group with no
            // badge keeps its first entry unchanged.
            val representative = group.firstOrNull { !it.badge.isNullOrBlank() } ?: group.first()
            if (bestBadge != null && representative.badge != bestBadge) representative.copy(badge = bestBadge) else representative
        }.sortedWith(compareBy<SportsTeam> { team ->
            team.name
        })
    teamsRef.element = groupedTeams
    loadingRef.element = false
    if (dialog.isShowing) {
        if (tabRef.element == "Teams") {
            SportsHubActivity.renderLeagueSection(layout, tabRef, eventsRef, context, eventsLoadingRef, league, standingsRef, standingsLoadingRef, teamsRef, loadingRef, headerRef, subtitleRef, filterLabelRef)
        }
    }
}
