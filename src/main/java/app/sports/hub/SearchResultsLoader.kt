/*
 * Runs one debounced search pass for the hub's search dialog, adding league, event and team rows
 * to a results container and setting a status text. After a 350 ms pause it adds matches from the
 * activity's in-memory leagues and events, unless teamsOnly is set. It then merges cached teams
 * with a remote team search. A shared request counter and the dialog reference let an older,
 * slower search drop its team results once a newer one has started or the dialog has closed.
 */
package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal object SearchResultsLoader {
    suspend fun load(
        activity: SportsHubActivity,
        statusView: TextView,
        teamsOnly: Boolean,
        query: String,
        requestId: Int,
        requestCounter: kotlin.jvm.internal.Ref.IntRef,
        dialogRef: Ref.ObjectRef<KeyFilterDialog>,
        resultsContainer: LinearLayout
    ) {
        // If the coroutine is cancelled during this pause, nothing is searched or drawn.
        delay(350)
        if (!activity.checkAvailable()) return
        statusView.text = "Searching..."
        if (!teamsOnly) {
            // Leagues match on name and are deduplicated by id. At most 30 are shown.
            val localLeagues = activity.leagues
                .filter {
                    it.name.contains(query, ignoreCase = true)
                }
                .distinctBy { it.id }
                .take(30)

            localLeagues.forEach { league ->
                resultsContainer.addView(
                    SportsHubActivity.buildDrawerRow(
                        activity,
                        league.name,
                        SportsText.sportDisplayName(league.sport),
                        "🏆",
                        0,
                        null,
                        onClick = { activity.openLeague(league) },
                    )
                )
            }
            // Events match on title, home team or away team, are deduplicated by key and are
            // capped at 20.
            val localEvents = activity.events
                .filter {
                    it.title.contains(query, ignoreCase = true) ||
                        it.home.contains(query, ignoreCase = true) ||
                        it.away.contains(query, ignoreCase = true)
                }
                .distinctBy { it.key }
                .take(20)

            localEvents.forEach { event ->
                resultsContainer.addView(
                    SportsHubActivity.buildDrawerRow(
                        activity,
                        event.title,
                        "${event.date} · ${event.league}",
                        "📅",
                        0,
                        null,
                        onClick = { activity.openEventActions(event) },
                    )
                )
            }
        }
        try {
            val localTeams = activity.teamCache.values
                .filter { it.name.contains(query, ignoreCase = true) }
            val remoteTeams = activity.sportsProvider.searchTeams(query)
            // This is checked after the remote call resumes. If requestCounter has moved past this
            // requestId or the dialog has closed, the teams are dropped without touching the
            // views.
            if (requestId != requestCounter.element ||
                !dialogRef.element.isShowing
            ) return
            remoteTeams.forEach {
                activity.registerTeamFlag(it.id, it.name, it.sport, it.badge)
            }
            // Local teams come first, so when a cached team and a remote team share the same
            // lowercased sport name and conservative team key, the cached copy is kept. At most 50
            // teams remain.
            val teams = (localTeams + remoteTeams)
                .distinctBy {
                    "${
                        SportsText.sportDisplayName(it.sport).lowercase()
                    }:${
                        SportsText.conservativeTeamKey(
                            it.name,
                            it.sport
                        )
                    }"
                }
                .take(50)
            teams.forEach { team ->
                val badge = activity.resolveTeamBadge(
                    team.id,
                    team.name,
                    team.sport,
                    team.badge,
                )
                resultsContainer.addView(
                    SportsHubActivity.buildDrawerRow(
                        activity,
                        team.name,
                        SportsText.sportDisplayName(team.sport).ifBlank { "Team" },
                        null,
                        0,
                        activity.createBadgeView(false, team.name, 32, badge),
                        { activity.openTeam(team, badge) },
                    )
                )
            }
            // childCount also counts league and event rows, so the no-results text appears only
            // when nothing at all was added.
            statusView.text =
                if (resultsContainer.childCount == 0) "No results for \"$query\"."
                else "Select a result to open its details."
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            statusView.text = "Search unavailable. Please try again."
        }
    }
}
