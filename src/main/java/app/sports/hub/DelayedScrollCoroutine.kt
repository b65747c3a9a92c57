/*
 * Waits 350 ms, then refreshes the sports hub list, but only when the activity is in games browse,
 * is not in focus mode and its list is idle; otherwise it does nothing.
 */
package app.sports.hub

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.delay
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class DelayedScrollCoroutine(
    private val activity: SportsHubActivity
) {
    suspend operator fun invoke() {
        delay(350L)

        val hub = activity

        if (!hub.isGamesBrowse() || hub.focusMode) return

        val eventList = hub.list


        // only refresh while the list is idle
        if (eventList.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            hub.refreshList()
        }
    }
}
