/*
 * Fetches the label and programmes on the IO dispatcher, then writes them into the activity and
 * its subtitle view once the lookup returns.
 */
package app.search

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.PlaybackState as NowPlayingState

/**
 * Shows the current programme title, or the provider/category label, under the player
 * while the given channel is still the current one.
 */
class NowPlayingTitleCoroutine(
    private val activity: SearchActivity,
    private val channel: Channel,
) {
    
    suspend fun run() {
        val (label, current, next) = withContext(Dispatchers.IO) {
            NowPlayingCoroutine(activity, channel).run()
        }
        if (activity.isFinishing || activity.isDestroyed) return
        // The channel may have changed during the lookup, so results for any other playlist and
        // stream pair are dropped.
        if (activity.currentChannel?.playlistId != channel.playlistId ||
            activity.currentChannel?.streamId != channel.streamId
        ) {
            return
        }

        // A blank label keeps the previous category name rather than clearing it.
        if (label.isNotBlank()) {
            activity.currentCategoryName = label
            NowPlayingState.currentCategoryName = label
        }
        activity.currentProgramme = current
        activity.nextProgramme = next
        // The programme title is used first, then the category name, then the source label, and
        // finally the fixed "Live TV" text.
        val current1 = current?.title?.takeIf { it.isNotBlank() }
            ?: activity.currentCategoryName?.takeIf { it.isNotBlank() }
            ?: channel.sourceLabel.takeIf { it.isNotBlank() }
            ?: "Live TV"
        activity.nowPlayingSubtitle?.text = current1
        activity.nowPlayingSubtitle?.visibility = if (current1.isBlank()) View.GONE else View.VISIBLE
    }
}
