package app.epg2

import android.view.View
import kotlinx.coroutines.launch
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

public class FullscreenGuideTask(public val mode: Int, public val overlay: FullscreenGuideOverlay) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                overlay.refreshGuide()
            }
            1 -> {
                // Cleared first, so a fresh long-press runnable can be posted while this one runs.
                overlay.longPressRunnable = null
                if (overlay.visibility == View.VISIBLE && overlay.recyclerEpgRows.hasFocus() && overlay.keyHoldTimer.tryFire()) overlay.epgRowAdapter.activateFocusedChannel()
            }
            2 -> {
                overlay.refreshGuide()
            }
            3 -> {
                FullscreenGuideOverlay.runDeferredUpdate(overlay)
            }
            4 -> {
                val playlistId = overlay.anchorPlaylistId ?: return
                val streamId = overlay.anchorStreamId ?: return
                val gen = overlay.viewSession
                // Both anchors must be set, the stream id non-negative and the playlist id non-zero.
                // viewSession is read here and passed into the coroutine.
                if (streamId < 0 || playlistId == 0L) return
                overlay.scope.launch { GuideOverlayCategorySelector(gen, overlay, playlistId, streamId).invoke() }
            }
            5 -> {
                // The first category is selected only when there is no channel anchor and the overlay
                // is visible.
                if (overlay.noChannelAnchor && overlay.visibility == View.VISIBLE) overlay.categoryAdapter.focusPosition(0, 0)
            }
            else -> {
                if (overlay.visibility == View.VISIBLE) {
                    val selected = overlay.selectedCategory
                    // With no selected category, position 0 is used. An index below 0 means the id
                    // was not found, so nothing changes.
                    val index = if (selected != null) overlay.categoryAdapter.indexOfCategory(selected.categoryId) else 0
                    if (0 <= index) overlay.categoryAdapter.focusPosition(index, 0)
                }
            }
        }
    }
}
