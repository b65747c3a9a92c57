/*
 * Resolves a channel's stream link on the IO dispatcher with false as the resolver's flag, then
 * plays it through the activity only while the activity is at least STARTED. On success it clears
 * channelTuneJob, records the resolved URL as lastStreamUrl and calls playChannel with
 * keepPosition and autoPlay. A failure other than cancellation logs the exception's class name and
 * shows a fixed message in previewPlaybackStatus.
 */
package app.home.channels

import android.view.View
import androidx.lifecycle.Lifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.StalkerLinkResolver
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

class PreviewResolveCoroutine(val activity: TvHomeActivity, val channel: Channel, val keepPosition: Boolean, val autoPlay: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val resolved = withContext(Dispatchers.IO) { StalkerLinkResolver(channel, false, activity).resolve() }
            // Below STARTED the resolved link is discarded, and channelTuneJob is left as it was.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                return
            }
            activity.channelTuneJob = null
            activity.lastStreamUrl = resolved.streamUrl
            activity.playChannel(resolved, keepPosition, autoPlay)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it is neither logged nor shown as a portal failure.
            throw cause
        } catch (e: Exception) {
            DiagnosticLog.log("stalker", 30, "preview resolve failed type=" + e.javaClass.simpleName, "stalker-ui-fail")
            activity.previewPlaybackStatus.text = "Portal could not open this channel. Check the registered device and source."
            activity.previewPlaybackStatus.visibility = View.VISIBLE
        }
    }
}
