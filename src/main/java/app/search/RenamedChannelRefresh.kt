/*
 * Applies a channel rename to the search screen. It marks the search as changed, clears its state,
 * renames the channel that matches both playlist and stream id, then reruns the current query.
 */
package app.search

import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

internal class RenamedChannelRefresh(
    private val activity: SearchActivity,
    private val channel: Channel,
    private val newName: String,
) {
    fun run() {
        activity.searchMutated = true
        activity.clearSearchState()
        activity.channels = activity.channels.map {
            if (it.playlistId == channel.playlistId && it.streamId == channel.streamId) {
                it.copy(name = newName)
            } else it
        }
        // Cancels any pending delayed search before the immediate rerun.
        activity.pendingSearch?.let { activity.mainHandler.removeCallbacks(it) }
        activity.performSearch(activity.searchInput.text?.toString() ?: "")
    }
}
