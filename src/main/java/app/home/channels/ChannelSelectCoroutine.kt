/*
 * Looks up a channel on the IO dispatcher and plays it only if the request is still current and
 * the activity is resumed.
 */
package app.home.channels

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

suspend fun channelSelectCoroutine(initialIndex: Int, kind: Long, activity: TvHomeActivity) {
    val channel = withContext(Dispatchers.IO) { activity.viewModel.findChannel(kind, initialIndex) }

    // PlaybackState must still hold this kind and index after the lookup; otherwise the result is
    // stale and is dropped.
    if (channel == null || PlaybackState.lastPositionMs != kind || PlaybackState.lastErrorCode != initialIndex) {
        return
    }

    with(activity) {
        if (isFinishing || isDestroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }

        currentChannel = channel
        // The selected category becomes null when findCategory finds none.
        selectedCategoryId = viewModel.findCategory(selectedCategoryId, channel)?.categoryId
        playChannel(channel, null, false)
    }
}
