/*
 * Reacts to focus changes on chips and rail items in several screens, with one class serving five
 * cases chosen by kind. The primary constructor is private: the filter-chip constructor fixes kind
 * 0, the highlight constructor fixes kind 3, and the general constructor passes kind through.
 * Kinds 1 and 2 are used by search chips, and any other value is treated as a league rail. owner,
 * subject and payload are untyped, and onFocusChange casts them to the types its branch expects,
 * so a mismatch throws ClassCastException when focus first changes.
 */
package app.player

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import app.addon.ui.RowFocusRunnable
import app.addon.ui.SelectorAdapter
import app.search.ScrollChipIntoView
import app.search.SearchCategory
import app.sports.hub.HighlightViewHolder
import app.sports.hub.LeagueRail
import app.sports.hub.LeagueRailAdapter
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class FocusChangeListener private constructor(
    private val kind: Int,
    private val owner: Any?,
    private val subject: Any?,
    private val index: Int,
    private val payload: Any?,
) : View.OnFocusChangeListener {

    constructor(
        owner: FilterChipViewHolder,
        context: Context,
        index: Int,
        adapter: SelectorAdapter,
    ) : this(0, owner, context, index, adapter)

    constructor(
        callback: KeyEvent.Callback,
        index: Int,
        subject: Any?,
        payload: Any?,
        kind: Int,
    ) : this(kind, callback, subject, index, payload)

    constructor(
        viewHolder: HighlightViewHolder,
        activity: SportsHubActivity,
        railId: String,
        index: Int,
    ) : this(3, viewHolder, activity, index, railId)

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {
            0 -> {
                val chipOwner = owner as FilterChipViewHolder
                val adapter = payload as SelectorAdapter
                val context = subject as Context
                // The chip is drawn as selected when its index equals the adapter's current
                // selection, whatever the focus state.
                chipOwner.applyState(context, index == adapter.selection, hasFocus)
            }

            1 -> {
                val activity = owner as SearchActivity
                val chip = subject as TextView
                val category = payload as SearchCategory
                if (hasFocus) {
                    // The focused index is recorded only when focus is gained, so losing focus
                    // keeps the last position.
                    activity.categoryFocusIndex = index
                    activity.categoryRow?.post(ScrollChipIntoView(view, activity, 2))
                }
                activity.applyChipState(chip, activity.selectedCategory == category, hasFocus)
            }

            2 -> {
                val activity = owner as SearchActivity
                val chip = subject as TextView
                if (hasFocus) {
                    activity.playlistFocusIndex = index
                    activity.playlistRow?.post(ScrollChipIntoView(view, activity, 3))
                }
                // payload holds this chip's playlist id, possibly null, which is compared with the
                // selected id.
                activity.applyChipState(chip, activity.selectedPlaylistId == payload as Long?, hasFocus)
            }

            3 -> {
                val viewHolder = owner as HighlightViewHolder
                val activity = subject as SportsHubActivity
                val railId = payload as String
                viewHolder.setFocused(hasFocus)
                if (hasFocus) {
                    // Stores the focused item under its rail id, so each rail keeps its own
                    // position.
                    activity.railFocusIndex.put(railId, index)
                }
            }

            else -> {
                val rail = owner as LeagueRail
                val league = subject as String
                val adapter = payload as LeagueRailAdapter
                if (hasFocus) {
                    // Only gaining focus moves the rail, and the previous position is passed along
                    // with the new one, so RowFocusRunnable gets both.
                    val previous = rail.position
                    rail.position = index
                    rail.post(RowFocusRunnable(previous, index, adapter))
                    rail.onFocusLeague?.invoke(league)
                }
            }
        }
    }
}
