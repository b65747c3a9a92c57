/*
 * Loads one matchday's fixtures for a competition and appends one clickable row per fixture to a
 * container, using a status text view for the empty and failure cases. As a suspend extension on
 * the sports hub activity, it reads the activity's provider, selected sport and preferences.
 * Nothing is removed from the container first, so rows are added after whatever it already holds.
 */
package app.sports.hub

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.coroutines.cancellation.CancellationException
import tv.mitalin.iptv.ui.sports.SportsHubActivity

suspend fun SportsHubActivity.MatchdayFixturesLoader(
    competitionId: String,
    matchday: Int,
    statusView: TextView,
    eventsContainer: LinearLayout
) {
    try {
        // The matchday number is sent as a string round, with no season, for the activity's
        // currently selected sport.
        val events = sportsProvider.roundEvents(
            leagueId = competitionId,
            round = matchday.toString(),
            season = null,
            sport = selectedSport
        )
        // The status view is shown only for an empty list and hidden otherwise, so a message left
        // by an earlier load disappears once fixtures arrive.
        statusView.visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
        if (events.isEmpty()) {
            statusView.text = "No fixtures available for matchday $matchday."
            return
        }
        // A score is shown only when hiding is off, the feature check passes and at least one side
        // has a score; a missing side prints a dash, so home 2 and away null gives "   2 : -".
        events.forEach { event ->
            val scoreText = if (
                !preferences.hideScores &&
                isSportsHubFeatureEnabled() &&
                (event.homeScore != null || event.awayScore != null)
            ) {
                "   ${event.homeScore ?: "-"} : ${event.awayScore ?: "-"}"
            } else {
                ""
            }
            val title = "${SportsHubActivity.normalizeText(event.home)} v ${SportsHubActivity.normalizeText(event.away)}$scoreText"
            val kickoff = formatKickoffTime(event)
            // A blank status text falls back to the name of the event's status enum.
            val status = event.statusText.takeIf { !it.isBlank() } ?: event.status.name
            eventsContainer.addView(
                buildDrawerRow(
                    title = title,
                    summary = "$kickoff  \u00b7  $status",
                    null,
                    0,
                    leading = createBadgeView(
                        compact = false,
                        name = event.home,
                        sizeDp = 28,
                        logoUrl = resolveTeamBadge(event.homeId, event.home, event.sport, event.homeBadge)
                    ),
                    onClick = { playFixture(event) },
                    rowHeightDp = 28
                )
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; otherwise the generic catch below
        // would swallow it and show the failure message.
        throw e
    } catch (e: Exception) {
        statusView.visibility = View.VISIBLE
        statusView.text = "Failed to load matchday fixtures."
    }
}
