package app.home.channels

import android.util.TypedValue
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.LazyEpgState
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.model.Channel

// Reloads the focused channel's EPG and swaps it into the detail panel,
// in two passes:
//   1. Show what is loaded for the channel right away.
//   2. If nothing loaded is still airing, check the LazyEpgState gates
//      and, if they pass, load and show it again.

class ChannelEpgRefresher(private val screen: LiveTvController, private val channel: Channel) {

    suspend fun refresh() {
        val nowUnix = System.currentTimeMillis() / 1000L

        // Pass 1 — show what is available now.
        val localEpg = withContext(Dispatchers.IO) { loadEpgForChannel(screen, channel, nowUnix) }
        // Focus can move during the IO load; results for a channel no longer focused are dropped.
        if (!isFocused()) return
        showEpgList(localEpg, nowUnix)

        // The second pass runs only when the list is empty or every loaded programme ended at or
        // before now.
        if (localEpg.any { it.endUnix > nowUnix }) return

        // Pass 2 — only if the lazy-EPG gates allow it.
        val context = screen.activity
        if (!LazyEpgState.isPlaylistEnabled(context, channel.playlistId)) return
        // An exception from the check counts as no EPG.
        val hasEpg = runCatching {
            LazyEpgState.hasEpgForChannel(context, channel)
        }.getOrDefault(false)
        if (!hasEpg) return

        // Focus is checked again right before the second load.
        if (!isFocused()) return
        // Reuses the same nowUnix, so both passes pick the current programme the same way.
        val fresh = withContext(Dispatchers.IO) { loadEpgForChannel(screen, channel, nowUnix) }
        if (isFocused()) showEpgList(fresh, nowUnix)
    }

    /** True only while the user is still focused on this same channel. */
    private fun isFocused(): Boolean {
        val focused = screen.selectedChannel ?: return false
        // Only a match on both playlistId and streamId counts as the same channel.
        return focused.playlistId == channel.playlistId && focused.streamId == channel.streamId
    }

    /** Pushes [entries] into the EPG recycler and auto-scrolls to the
     *  currently-airing programme. */
    private fun showEpgList(entries: List<EpgProgrammeEntity>, nowUnix: Long) {
        screen.channelEpgAdapter.setChannelAndProgrammes(channel, entries)
        screen.refreshInfoBanner()
        screen.updatePreviewBackground()

        // Start is inclusive and end exclusive. With no match, the scroll position is left as is.
        val nowIdx = entries.indexOfFirst {
            it.startUnix <= nowUnix && it.endUnix > nowUnix
        }
        val context = screen.activity
        // The offset is 72 dp in pixels, e.g. 144 px at density 2.0.
        if (nowIdx >= 0) {
            (screen.recyclerChannelEpg.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(
                    nowIdx,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 72f,
                        context.resources.displayMetrics
                    ).toInt()
                )
        }
    }
}
