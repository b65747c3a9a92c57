package app.sports.hub

import android.graphics.Color
import android.util.TypedValue
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * The league rail of the sports hub: one focusable row per league with a colour marker,
 * logo, live dot and event count.
 *
 * Holds no hub state itself: the activity fills in [leagues], [eventCounts] and
 * [liveLeagues] and reacts through [onFocusLeague] / [onHoldLeague].
 */
class LeagueRail(
    activity: SportsHubActivity,
    private val host: SportsHubActivity,
) : RecyclerView(activity, null) {

    /** Invoked with the league of a long-pressed row. */
    var onHoldLeague: ((String) -> Unit)? = null

    /** Invoked with the league of a focused or clicked row. */
    var onFocusLeague: ((String) -> Unit)? = null

    /** Selected row index; the selected row gets the accent and fill. */
    var position: Int = 0

    /** League labels, top to bottom. */
    var leagues: List<String> = emptyList()

    /** League name -> event count; missing -> empty count text. */
    var eventCounts: Map<String, Int> = emptyMap()

    /** Leagues whose rows show the red dot. */
    var liveLeagues: Set<String> = emptySet()

    /** Marker colours, picked per league by its name's hash. */
    val palette = intArrayOf(
        Color.rgb(56, 189, 248), Color.rgb(168, 85, 247), Color.rgb(245, 158, 11),
        Color.rgb(16, 185, 129), Color.rgb(239, 68, 68), Color.rgb(59, 130, 246),
        Color.rgb(236, 72, 153), Color.rgb(20, 184, 166),
    )

    init {
        // Rows take focus one by one, so the rail itself must not hold focus or D-pad moves would
        // stop on the list.
        isFocusable = false   // children handle focus individually
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Every focus change calls notifyDataSetChanged; with no animator those full rebinds
        // redraw in place instead of cross-fading.
        itemAnimator = null
        adapter = LeagueRailAdapter(this, activity)
    }

    /**
     * Truncates toward zero: 3 dp at density 1.5 is 4.5 px, so it becomes 4.
     */
    fun dpToPx(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()

    /** Bring the currently-selected row into view. */
    fun scrollToSelected() {
        // Needed because coerceIn(0, -1) would throw when there are no leagues.
        if (leagues.isEmpty()) return
        // A stale index is clamped: position 12 with 5 leagues selects row 4.
        val row = position.coerceIn(0, leagues.lastIndex)
        scrollToPosition(row)
        // The holder exists only after the layout that follows the scroll; if it is still null, no
        // row gets focus.
        post { findViewHolderForAdapterPosition(row)?.itemView?.requestFocus() }
    }
}
