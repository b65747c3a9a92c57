/*
 * Focus listener for one rail item: it toggles the item's focus border and, on focus gain, records
 * this rail as the current filter and the item's position as its focused index.
 */
package app.sports.hub

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class RailFocusListener(
    private val vh: RecyclerView.ViewHolder,
    private val activity: SportsHubActivity,
    private val position: Int,
    private val row: SportsRail,
    private val owner: SportsRailAdapter): View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val holder = vh as HighlightViewHolder
        holder.applyFocusBorder(hasFocus)
        if (hasFocus) {
            activity.focusMode = true
            // `bindingAdapterPosition` is `NO_POSITION` while the holder is unbound or a layout is
            // pending, so the position captured at construction is used instead.
            val pos = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: position
            val existing = activity.currentQuery2
            val id = row.id
            // State changes only when no `currentQuery2` is set or it already equals this row's
            // id; another value leaves the filter untouched.
            if (existing == null || existing == id) {
                activity.currentQuery2 = null
                activity.currentFilter  = id
                owner.focusedIndex      = pos
                activity.cachedScores[id] = pos
                activity.activeFilter   = "rail:$id"
            }
        }
    }
}
