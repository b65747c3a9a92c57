/*
 * A zero-argument callback bound to one event, whose fixed action id chooses what invoke does. Ids
 * 0 to 3 refresh the event, and 4 builds and shows a venue panel, then fills it in a coroutine. Id
 * 5 opens a channel picker, and 6 shows a results list when allowed. Ids 7 to 9 return follow
 * state instead of Unit. Any other id adds the event's league to, or removes it from, both the
 * followed and saved lists.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.RecyclerFocusTask
import app.player.SportsResultsAdapter

import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsEventFormat
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Extends Lambda with arity 0 and implements () -> Any?, so an instance can be passed wherever a
 * no-argument function is expected; actionId never changes after construction.
 */
class SportsHubActions(
    val activity: SportsHubActivity,
    val event: SportsEvent,
    val actionId: Int,
) : Lambda<Any?>(0), () -> Any? {
    override fun invoke(): Any? {
        // Read once up front; only branches 6 and later use it.
        val prefs = activity.preferences
        return when (actionId) {
            // Ids 0 to 3 behave identically, each calling refreshEvent for this event.
            0 -> {
                activity.refreshEvent(event)
                Unit
            }

            1 -> {
                activity.refreshEvent(event)
                Unit
            }

            2 -> {
                activity.refreshEvent(event)
                Unit
            }

            3 -> {
                activity.refreshEvent(event)
                Unit
            }

            // The panel is built synchronously, with the parts that depend on loaded data left
            // empty or hidden, and only then is the loader started.
            4 -> {
                val column = activity.createColumn()
                // Reserves a 164dp-tall slot but starts GONE; the frame is handed to
                // VenueDetailsLoader, which receives it for later use.
                val header = FrameLayout(activity).apply {
                    visibility = android.view.View.GONE
                }
                column.addView(
                    header,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.dpToPx(164),
                    ).apply { bottomMargin = activity.dpToPx(14) },
                )
                val venue = event.venue
                // A null or blank venue falls back to the literal "Venue".
                val title = activity.createTextView(
                    if (venue.isNullOrBlank()) "Venue" else venue,
                    Color.WHITE,
                    24f,
                )
                title.typeface = Typeface.DEFAULT_BOLD
                column.addView(title)
                // Starts empty and GONE; it becomes visible only if locationLine below is
                // non-blank, and it is also handed to the loader.
                val meta = activity.createTextView("", activity.mutedTextColor, 13.5f).apply {
                    setPadding(0, activity.dpToPx(3), 0, activity.dpToPx(12))
                    visibility = android.view.View.GONE
                }
                column.addView(meta)

                val cardContent = activity.createColumn().apply {
                    // Made focusable so the card can take focus, with the focus listener attached
                    // below.
                    isFocusable = true
                    background = activity.buildBorderedBackground(
                        activity.surfaceColor,
                        focused = false,
                        14,
                    )
                    setPadding(
                        activity.dpToPx(14),
                        activity.dpToPx(14),
                        activity.dpToPx(14),
                        activity.dpToPx(14),
                    )
                    onFocusChangeListener = FocusBackgroundListener(activity, 4)
                }
                val address = activity.createRowLayout()
                // Rounded cell with a bold caption on top
                fun statCell(label: String): LinearLayout {
                    val cell = activity.createColumn().apply {
                        background = GradientDrawable().apply {
                            cornerRadius = activity.dpToPx(10).toFloat()
                            setColor(Color.rgb(26, 36, 54))
                        }
                        setPadding(
                            activity.dpToPx(12),
                            activity.dpToPx(10),
                            activity.dpToPx(12),
                            activity.dpToPx(10),
                        )
                    }
                    cell.addView(
                        activity.createTextView(label, activity.mutedTextColor, 10f).apply {
                            typeface = Typeface.DEFAULT_BOLD
                        },
                    )
                    return cell
                }
                // capacityStat and openedStat are never attached to a parent here; they are
                // passed, together with the address row, to VenueDetailsLoader.
                val capacityStat = statCell("CAPACITY")
                val openedStat = statCell("OPENED")
                val leagueStat = statCell("COMPETITION")
                leagueStat.addView(
                    activity.createTextView(event.league, Color.WHITE, 14.5f).apply {
                        typeface = Typeface.DEFAULT_BOLD
                        setPadding(0, activity.dpToPx(4), 0, 0)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                )
                // Zero width with weight 1 lets the league cell take all remaining width in the
                // row.
                address.addView(
                    leagueStat,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                cardContent.addView(address)
                val note = activity.createTextView("", Color.rgb(203, 213, 225), 13f).apply {
                    setPadding(0, activity.dpToPx(12), 0, 0)
                    visibility = android.view.View.GONE
                }
                cardContent.addView(note)
                column.addView(
                    cardContent,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
                // Null entries are dropped and a blank country is turned into null first. For
                // example, "Leeds" and "England" give "Leeds · England", while a null city with an
                // empty country gives an empty string, so meta stays hidden.
                val locationLine = listOf(
                    event.venueCity,
                    event.country.takeIf { !it.isNullOrBlank() },
                ).filterNotNull().joinToString(" · ")
                if (locationLine.isNotBlank()) {
                    meta.text = locationLine
                    meta.visibility = android.view.View.VISIBLE
                }
                // Shown before the loader launches, so the user sees the static part at once;
                // launching in lifecycleScope ties the load to the activity's lifecycle.
                activity.showPanel(column)
                activity.lifecycleScope.launch(
                    block = VenueDetailsLoader(
                        header,
                        activity,
                        event,
                        title,
                        meta,
                        capacityStat,
                        address,
                        openedStat,
                        note,
                    ),
                )
                Unit
            }

            5 -> {
                activity.buildChannelPicker(event)
                Unit
            }

            6 -> {
                // When unavailable or when scores are hidden, nothing is shown and the branch
                // still returns Unit.
                if (activity.checkAvailable() && !prefs.hideScores) {
                    // Golf tournaments get "Leaderboard", combat events get "Fight card", and
                    // every other format gets "Session results".
                    val title = when (event.format) {
                        SportsEventFormat.GOLF_TOURNAMENT -> "Leaderboard"
                        SportsEventFormat.COMBAT -> "Fight card"
                        else -> "Session results"
                    }
                    val participants = event.participants
                    val list = RecyclerView(activity).apply {
                        layoutManager = LinearLayoutManager(activity)
                        itemAnimator = null
                        // For example, "Leaderboard, 12 participants".
                        contentDescription = "$title, ${participants.size} participants"
                        adapter = SportsResultsAdapter(participants, activity, title)
                    }
                    activity.showPanel(list)
                    if (activity.isPremium()) {
                        // Posted so it runs after the current message on the view's queue rather
                        // than immediately.
                        list.post(RecyclerFocusTask(list, 4))
                    }
                }
                Unit
            }

            // Ids 7 and 8 return whatever prefs.follows gives for the away or home id, rather than
            // Unit.
            7 -> prefs.follows(event.awayId)
            8 -> prefs.follows(event.homeId)
            // Returns true when the league is in at least one of the two lists.
            9 ->
                event.leagueId in prefs.followedLeagueIds() ||
                    event.leagueId in prefs.savedLeagueIds()

            else -> {
                // Adds the league to both lists when it is in neither, otherwise removes it from both
                val inList = event.leagueId in prefs.followedLeagueIds() ||
                    event.leagueId in prefs.savedLeagueIds()
                if (!inList) {
                    if (event.leagueId !in prefs.followedLeagueIds()) {
                        prefs.toggleFollowLeague(event.leagueId)
                    }
                    if (event.leagueId !in prefs.savedLeagueIds()) {
                        prefs.toggleLeague(event.leagueId)
                    }
                } else {
                    // Each toggle is guarded, so a league held in only one list ends in neither.
                    // For example, if it is followed but not saved, inList is true, only
                    // toggleFollowLeague runs, and the saved list is left untouched.
                    if (event.leagueId in prefs.followedLeagueIds()) {
                        prefs.toggleFollowLeague(event.leagueId)
                    }
                    if (event.leagueId in prefs.savedLeagueIds()) {
                        prefs.toggleLeague(event.leagueId)
                    }
                }
                // Refreshes the list after the membership change so that it reflects the new
                // league state.
                activity.refreshList()
                Unit
            }
        }
    }
}
