/*
 * Refreshes a channel's catch-up data for one programme through a ChannelKeyResolver, then starts
 * catch-up playback from offset zero if the activity is still resumed; any other failure becomes a
 * short toast.
 */
package app.home.channels

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import java.util.concurrent.CancellationException

/** Resolves catch-up playback for a programme and starts it, or shows the error as a toast. */
class ArchivePlaybackCoroutine(
    private val activity: TvHomeActivity,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme
) {

    suspend fun run() {
        try {
            val unlocked = ChannelKeyResolver(activity, activity::unlockedCategoriesForCatchup)
            val freshChannel = unlocked.refreshProgramme(channel, programme)
            // Playback is skipped silently when the user left the screen while the refresh was
            // suspended.
            if (activity.lifecycle.currentState < Lifecycle.State.RESUMED) return
            // A programme that ends after the current Unix second counts as live; for example,
            // endUnix 1000 at second 999 gives true.
            val isLive = programme.endUnix > System.currentTimeMillis() / 1000L
            TvHomeActivity.playCatchUp(activity, freshChannel, programme, 0L, isLive, showOverlayOnStart = true)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing a toast.
            throw e
        } catch (e: Exception) {
            val message = e.message ?: "Archive playback is not available for this programme."
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
