/*
 * Handles focus changes on a fixture pill in a sports rail. The bordered background is rebuilt on
 * every change. On gaining focus, the activity's focus mode, this row's saved position and the
 * selected event are updated.
 */
package app.sports.hub

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Restyles the focused fixture pill and remembers its position in the rail. */
internal class FixtureFocusListener(
    private val activity: SportsHubActivity,
    private val holder: RecyclerView.ViewHolder,
    private val position: Int,
    private val row: SportsRail,
    private val adapter: SportsRailAdapter,
    private val event: SportsEvent
) : View.OnFocusChangeListener {
    /** Records the focused fixture and refreshes the selection when an event receives focus. */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val activity = activity
        // Runs on both gain and loss, so losing focus restores the plain style.
        view.background = activity.buildBorderedBackground(activity.surfaceColor, hasFocus, 14, 8)
        if (hasFocus) {
            activity.focusMode = true
            // bindingAdapterPosition is NO_POSITION while adapter updates are pending; the
            // bind-time position is used then.
            val savedPosition = (holder as SportsEventViewHolder).bindingAdapterPosition
                .takeIf { it != RecyclerView.NO_POSITION } ?: position
            // Row filter and saved position change only when no query is set or it equals this
            // row's id.
            if (activity.currentQuery == null || activity.currentQuery == row.id) {
                activity.currentQuery = null; activity.currentFilter = row.id; adapter.focusedIndex = savedPosition; activity.cachedScores[row.id] = savedPosition
            }
            // Stored as "eventKey:day".
            activity.activeFilter = "${event.key}:${row.day}"
            activity.onEventSelected(event)
            activity.checkChannelStatus(event, activity.dayLabelFor(event))
        }
    }
}
