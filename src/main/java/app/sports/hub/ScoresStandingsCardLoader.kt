/*
 * Fetches a league's standings and fills or hides the activity's scores standings card. Each
 * fetched team's badge is registered before the stale-result check, so badges are kept even when
 * the user has moved to another league. After that check, an empty result is timestamped. A
 * non-empty result on the Games tab, with premium and compact scores on, rebuilds the card as a
 * title, a subtitle, a header row and a scrolling table of at most 18 rows. Every other outcome
 * hides the card.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsStanding
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
             * Loads a league's standings, registers the teams' badges and, on the Games tab
             * with compact scores, shows the table in the scores standings card.
             */
            class ScoresStandingsCardLoader internal constructor(
                private val activity: SportsHubActivity,
                private val league: SportsLeague
            ) {

                suspend fun load() {
                    // Starts empty so a failed fetch is handled like a league with no standings.
                    var rows: List<SportsStanding> = emptyList()
                    try {
                        rows = activity.sportsProvider.standings(league.id)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (ignored: Throwable) { }
                    for (row in rows) {
                        activity.registerTeamFlag(null, row.team, league.sport, row.badge)
                    }
                    // Result is stale when the activity's current query is no longer this league
                    // id, so the card is left alone.
                    if (activity.currentQuery != league.id) return

                    // Remember when this league last came back without standings.
                    if (rows.isEmpty()) {
                        activity.emptyStandingsAt[league.id] = System.currentTimeMillis()
                    }

                    // All four conditions must hold; if any fails, or rows is empty, control
                    // reaches the GONE call at the end.
                    if (rows.isNotEmpty() && activity.isPremium() && activity.currentTab == "Games" && activity.getPreferences().compactScores) {
                        // Cleared first so that repeated loads replace the card's contents rather
                        // than stacking a second table under the first.
                        activity.scoresStandingsCard.removeAllViews()
                        activity.scoresStandingsCard.setVisibility(View.VISIBLE)
                        val titleParent = activity.scoresStandingsCard
                        // -1 is the ARGB int for opaque white, the same value used for the team
                        // names in the table.
                        val titleView = activity.createTextView(league.name, -1, 15.5f)
                        titleView.setTypeface(Typeface.DEFAULT_BOLD)
                        titleView.setMaxLines(1)
                        titleView.setEllipsize(TextUtils.TruncateAt.END)
                        titleParent.addView(titleView)
                        val subtitleParent = activity.scoresStandingsCard
                        val mutedColor = activity.mutedTextColor
                        val subtitleView = activity.createTextView(
                            "Follows the league you're on",
                            mutedColor,
                            11.0f
                        )
                        subtitleView.setPadding(0, activity.dpToPx(2), 0, activity.dpToPx(8))
                        subtitleParent.addView(subtitleView)
                        val headerRow = activity.createRowLayout()
                        // Header column widths (22dp, flexible weight 1, 24dp, 30dp, 48dp) match
                        // those used in each data row, so the headers line up with the values.
                        headerRow.setPadding(activity.dpToPx(4), activity.dpToPx(4), activity.dpToPx(4), activity.dpToPx(6))
                        val rankHeader = activity.createTextView("#", mutedColor, 10.5f)
                        headerRow.addView(rankHeader, LinearLayout.LayoutParams(activity.dpToPx(22), ViewGroup.LayoutParams.WRAP_CONTENT))
                        val teamHeader = activity.createTextView("TEAM", mutedColor, 10.5f)
                        headerRow.addView(teamHeader, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
                        val playedHeader = activity.createTextView("P", mutedColor, 10.5f)
                        playedHeader.setGravity(Gravity.END)
                        headerRow.addView(playedHeader, LinearLayout.LayoutParams(activity.dpToPx(24), ViewGroup.LayoutParams.WRAP_CONTENT))
                        val pointsHeader = activity.createTextView("PTS", mutedColor, 10.5f)
                        pointsHeader.setGravity(Gravity.END)
                        headerRow.addView(pointsHeader, LinearLayout.LayoutParams(activity.dpToPx(30), ViewGroup.LayoutParams.WRAP_CONTENT))
                        val formHeader = activity.createTextView("FORM", mutedColor, 10.5f)
                        formHeader.setGravity(Gravity.END)
                        headerRow.addView(formHeader, LinearLayout.LayoutParams(activity.dpToPx(48), ViewGroup.LayoutParams.WRAP_CONTENT))
                        activity.scoresStandingsCard.addView(headerRow)

                        val scroll = ScrollView(activity)
                        // Kept unfocusable so D-pad focus does not stop on the table.
                        scroll.isFocusable = false
                        val column = activity.createColumn()

                        // Only the first 18 standings are shown; later ones are not shown.
                        for (standing in rows.take(18)) {

                            val row = activity.createRowLayout()
                            row.setPadding(activity.dpToPx(4), activity.dpToPx(5), activity.dpToPx(4), activity.dpToPx(5))
                            val rankView = activity.createTextView(standing.rank, mutedColor, 11.5f)
                            row.addView(
                                rankView,
                                LinearLayout.LayoutParams(activity.dpToPx(22), ViewGroup.LayoutParams.WRAP_CONTENT)
                            )
                            val teamView = activity.createTextView(standing.team, -1, 12.0f)
                            teamView.setTypeface(Typeface.DEFAULT_BOLD)
                            teamView.setMaxLines(1)
                            teamView.setEllipsize(TextUtils.TruncateAt.END)
                            row.addView(teamView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
                            val playedView = activity.createTextView(standing.played, mutedColor, 11.5f)
                            playedView.setGravity(Gravity.END)
                            row.addView(playedView, LinearLayout.LayoutParams(activity.dpToPx(24), ViewGroup.LayoutParams.WRAP_CONTENT))
                            val pointsView = activity.createTextView(standing.points, activity.accentColor, 12.0f)
                            pointsView.setTypeface(Typeface.DEFAULT_BOLD)
                            pointsView.setGravity(Gravity.END)
                            row.addView(pointsView, LinearLayout.LayoutParams(activity.dpToPx(30), ViewGroup.LayoutParams.WRAP_CONTENT))
                            val formView = activity.createRowLayout()
                            formView.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)

                            // Keeps only W, D and L after uppercasing, then the last five. For
                            // example, "wwdlx-lw" becomes "WWDLLW", then "WDLLW".
                            var form = standing.form.uppercase(Locale.ROOT).filter { it in "WDL" }.takeLast(5)
                            // No form string: approximate one from the won/drawn/lost counts.
                            if (form.isEmpty()) {
                                // Counts that are not plain integers are treated as 0.
                                val won = standing.won.toIntOrNull() ?: 0
                                val drawn = standing.drawn.toIntOrNull() ?: 0
                                val lost = standing.lost.toIntOrNull() ?: 0
                                form = buildString {
                                    // Yields grouped letters, not a real sequence. For example,
                                    // won 5, drawn 1, lost 4 gives "WWWDLLL", then "WDLLL".
                                    // All-zero counts give no dots.
                                    repeat(Math.min(won, 3)) { append('W') }; repeat(Math.min(drawn, 2)) { append('D') }; repeat(Math.min(lost, 3)) { append('L') }
                                }.takeLast(5)
                            }
                            for (c in form) {
                                // After the filter, only L reaches the last branch, so losses are
                                // drawn red.
                                val dotColor = if (c == 'W') {
                                    Color.rgb(16, 185, 129)
                                } else if (c == 'D') {
                                    Color.rgb(148, 163, 184)
                                } else {
                                    Color.rgb(239, 68, 68)
                                }
                                val dot = View(activity)
                                dot.setBackground(GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(dotColor) })
                                val dotParams = LinearLayout.LayoutParams(activity.dpToPx(6), activity.dpToPx(6))
                                // Each dot is 6dp plus a 2dp start margin, so five dots take 40dp
                                // of the 48dp FORM column.
                                dotParams.marginStart = activity.dpToPx(2)
                                formView.addView(dot, dotParams)
                            }
                            row.addView(formView, LinearLayout.LayoutParams(activity.dpToPx(48), ViewGroup.LayoutParams.WRAP_CONTENT))
                            column.addView(row)
                        }
                        scroll.addView(column)
                        activity.scoresStandingsCard.addView(
                            scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                        )
                        // Returns early so the card is not hidden by the line below.
                        return
                    }
                    // Reached for empty rows, non-premium users, any tab other than Games, or
                    // compact scores turned off.
                    activity.scoresStandingsCard.setVisibility(View.GONE)
                }
            }
