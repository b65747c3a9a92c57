/*
 * Loads a channel's EPG timeline on the IO dispatcher and hands it to applyProgrammes. Then, only
 * while this load is still current, shows the programmes and prefetches catch-up data.
 */
package app.epg2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelEpgTimelineLoader
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.model.Channel

suspend fun EpgGuideDialog.channelProgrammeLoadJob(channel: Channel, loadId: Int) {
    val entitlements = lazyData.value
    val timeline = withContext(Dispatchers.IO) {
        ChannelEpgTimelineLoader(
            entitlements as ChannelKeyResolver,
            channel
        ).invoke()
    }
    applyProgrammes(channel, loadId, timeline)
    // applyProgrammes has already run, even for a stale load. A newer loadId, lost focus or a
    // closed dialog skips only the display and the prefetch.
    if (loadId != channelLoadId || !keepFocus || !dialog.isShowing) {
        return
    }
    showProgrammesFor(channel)
    prefetchCatchup(channel, loadId, timeline)
}
