/*
 * Handles two kinds of click. Kind 0 builds a matchday panel for a SportsDay and loads its
 * fixtures. Any other kind opens an event for a given day. The matchday panel has a header with
 * Prev and Next pills around a title, the text as a subtitle, an empty fixtures column and a
 * status line. It is shown before loading starts, so loadMatchday has views to fill.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Click handler shared by the matchday button ([kind] 0, [target] is the [MatchdayInfo])
 * and event rows (any other kind, [target] is the [SportsEvent], [text] its occurrence day).
 */
class RailClickListener(
    private val activity: SportsHubActivity,
    private val target: Any,
    private val text: String,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val info = target as SportsDay
                val panel = activity.columnLayout()
                // A missing or non-numeric matchday starts at 1: "7" gives 7 and "final" gives 1.
                // Both buttons capture this local var, so each press moves on from the last
                // matchday shown.
                var matchday = info.matchday?.toIntOrNull() ?: 1
                val header = activity.rowLayout()
                header.setPadding(0, 0, 0, activity.dp(12))
                val prev = activity.label("\u25c0 Prev", activity.accentColor, 13f)
                prev.isClickable = true
                prev.isFocusable = true
                prev.background = activity.pillBackground(Color.rgb(20, 28, 43), false, 8)
                prev.setPadding(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(6))
                val title = activity.label("Matchday $matchday", Color.WHITE, 18f)
                title.gravity = Gravity.CENTER
                title.typeface = Typeface.DEFAULT_BOLD
                val next = activity.label("Next \u25b6", activity.accentColor, 13f)
                next.isClickable = true
                next.isFocusable = true
                next.background = activity.pillBackground(Color.rgb(20, 28, 43), false, 8)
                next.setPadding(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(6))
                header.addView(prev)
                header.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                header.addView(next)
                panel.addView(header)
                val muted = activity.mutedColor
                val subtitle = activity.label(text, muted, 13f)
                subtitle.setPadding(0, 0, 0, activity.dp(10))
                panel.addView(subtitle)
                val fixtures = activity.columnLayout()
                panel.addView(fixtures)
                val status = activity.label("Loading matchday fixtures...", muted, 12.5f)
                status.setPadding(0, activity.dp(10), 0, activity.dp(10))
                panel.addView(status)
                activity.showPanel(panel)
                val leagueId = info.leagueId
                // Each press changes the counter first, then reloads into the same status,
                // fixtures and title views, so a press from matchday 7 loads 6 or 8.
                prev.setOnClickListener {
                    matchday -= 1
                    SportsHubActivity.loadMatchday(status, fixtures, title, activity, leagueId, matchday)
                }
                next.setOnClickListener {
                    matchday += 1
                    SportsHubActivity.loadMatchday(status, fixtures, title, activity, leagueId, matchday)
                }
                // Initial load for the starting matchday, run after showPanel has put the views on
                // screen.
                SportsHubActivity.loadMatchday(status, fixtures, title, activity, leagueId, matchday)
            }
            else -> {
                val event = target as SportsEvent
                // The key joins the event key and the day with a colon, so the same event on two
                // days gives two keys. It is set before openEvent runs.
                activity.selectedEventKey = "${event.key}:$text"
                activity.openEvent(event, text)
            }
        }
    }
}
