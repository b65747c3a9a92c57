/*
 * Fills the activity's panel for one league with either a table built from the provider's
 * standings or a list of team links, then writes a summary into the status view. After each
 * provider call it checks that the Standings tab and the same league are still selected, so a late
 * result from an earlier selection is dropped. Any error other than cancellation is shown in the
 * status view.
 */
package app.sports.hub

import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal suspend fun SportsHubActivity.StandingsLoader(league: SportsLeague) {
    try {
        // "Table" shows the league table, anything else lists the league's teams.
        if (selectedDay == "Table") {
            val standings = sportsProvider.standings(league.id)
            // Returns without adding anything if the user switched tab or league while the request
            // was suspended.
            if (currentTab != "Standings" || selectedLeague?.id != league.id) return
            panel.addView(createTextView(league.name, accentColor, 22f).apply { typeface = Typeface.DEFAULT_BOLD })
            panel.addView(
                createTextView("#    TEAM                                  P     W     D     L    PTS", mutedTextColor, 13f)
                    .apply {
                        setPadding(dpToPx(12), dpToPx(14), dpToPx(12), dpToPx(8))
                        typeface = Typeface.DEFAULT_BOLD
                    }
            )
            standings.forEach { standing ->
                val values = arrayOf(standing.played, standing.won, standing.drawn, standing.lost, standing.points)
                panel.addView(
                    createRowLayout().apply {
                        background = SportsHubActivity.buildBorderedBackground(this@StandingsLoader, surfaceColor, false, 10, 8)
                        setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
                        // Rank gets a fixed 34dp column, the team name takes the remaining width
                        // through weight 1, and each of the five numbers gets a right-aligned 44dp
                        // column.
                        addView(createTextView(standing.rank, mutedTextColor, 14f), LinearLayout.LayoutParams(dpToPx(34), LinearLayout.LayoutParams.WRAP_CONTENT))
                        addView(createTextView(standing.team, -1, 15f).apply { typeface = Typeface.DEFAULT_BOLD }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        values.forEachIndexed { index, value ->
                            addView(
                                createTextView(value, if (index == 4) accentColor else -1, 14f).apply {
                                    gravity = Gravity.END
                                    if (index == 4) typeface = Typeface.DEFAULT_BOLD
                                },
                                LinearLayout.LayoutParams(dpToPx(44), LinearLayout.LayoutParams.WRAP_CONTENT)
                            )
                        }
                    },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dpToPx(4)
                    }
                )
            }
            // The season is read from the first row only, so 20 rows give "<season>  ·  20 teams".
            status.text = if (standings.isEmpty()) "No table supplied for this league." else "${standings.first().season}  ·  ${standings.size} teams"
        } else {
            val teams = sportsProvider.teams(league)
            if (currentTab != "Standings" || selectedLeague?.id != league.id) return
            // Assigned only after the staleness check, so a late response for another league does
            // not overwrite leagueTeams.
            leagueTeams = teams

            teams.forEach { team ->
                panel.addView(
                    SportsHubActivity.createTeamLink(this, team.id, team.name, team.badge, team.sport),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = dpToPx(6)
                    }
                )
            }
            status.text = "${league.name}  ·  ${teams.size} teams"
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        // Falls back to fixed text when the exception has no message; rows already added before
        // the failure stay in the panel.
        status.text = error.message ?: "Standings are unavailable. Try again later."
    }
}
