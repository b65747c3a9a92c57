/*
 * Opens the channel menu for a chosen sports watch option. A last-known option is resolved again
 * by playlist and stream id, and fails with a message if the channel is gone; otherwise the
 * option's own channel is used. The menu opens only if the activity is still available and the
 * layout is still attached. Any failure other than cancellation becomes a toast with its message.
 */
package app.sports.hub

import android.widget.LinearLayout
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.sports.SportsWatchOption
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal object SportsWatchLaunch {
    suspend fun launch(
        option: SportsWatchOption,
        activity: SportsHubActivity,
        layout: LinearLayout,
    ) {
        try {
            val channel = if (option.lastKnown) {
                MultiviewSources(activity).resolve(
                    MultiviewSourceId(option.channel.playlistId, option.channel.streamId)
                ) ?: throw IllegalStateException("This channel is no longer available.")
            } else {
                option.channel
            }
            activity.checkBroadcastMatches(option, channel)
            // These checks come after the suspending lookups, so a screen that closed meanwhile
            // gets no menu.
            if (!activity.checkAvailable() ||
                !layout.isAttachedToWindow
            ) return
            activity.cacheLazy.value.showChannelMenu(
                channel,
                option.programme,
                option.programme.startUnix,
                option.programme.endUnix,
                layout,
                showProgrammeTitle = true,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            activity.showToast(e.message ?: "Please recheck this broadcast.")
        }
    }
}
