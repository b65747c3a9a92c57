package app.epg2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Channel

private suspend fun EpgGuideDialog.refreshEpgMap(
    generation: Int,
    channels: List<Channel>,
) {
    val programmes = withContext(Dispatchers.IO) {
        buildEpgTimelineBackgroundState(channels)
    }
    // A result from a superseded category load, or one arriving after the dialog closed, is
    // dropped before the cache is touched.
    if (generation != categoryLoadId || !dialog.isShowing) return
    // Cleared before refilling so entries absent from the new map do not survive.
    programmeCache.clear()
    programmeCache.putAll(programmes)
    channelAdapter.refresh()
    if (selectedProgramme == null) {
        channelList.getOrNull(selectedChannelIndex)?.let { selected ->
            programmes[selected.playlistId to selected.streamId]?.let(::selectProgramme)
        }
    }
}
