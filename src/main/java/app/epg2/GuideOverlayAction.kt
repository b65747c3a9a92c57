/*
 * Holds three zero-argument actions on a FullscreenGuideOverlay, chosen by mode. Mode 0 rebuilds
 * the channel rows after visibility filters change and keeps the focused channel in view. Mode 1
 * leaves catchup, returns to a 48-hour live window and recentres the category rail. Other modes
 * reload catchup programmes for the focused row. Modes 0 and 1 return Unit; the last mode returns
 * a Boolean telling whether a load was started.
 */
package app.epg2

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager

class GuideOverlayAction(
        private val mode: Int,
        private val overlay: FullscreenGuideOverlay,
) : Lambda<Any>(0), () -> Any{
    override fun invoke(): Any {
        return when (mode) {
            0 -> {
        val currentChannel = overlay.focusedChannel
        // The start offset is the row index whose playlistId and streamId match the focused
        // channel. When there is no focused channel or no match, indexOfFirst gives -1, which is
        // raised to 0, the first row.
        overlay.pendingStartOffset = overlay.epgRowAdapter.rows.indexOfFirst {
            currentChannel != null && it.channel.playlistId == currentChannel.playlistId &&
                    it.channel.streamId == currentChannel.streamId
        }.coerceAtLeast(0)
        // Drop the cached channel visibility filter state
        ChannelStateStore.hiddenCache = null
        ChannelStateStore.blockedCache = null
        overlay.epgRowAdapter.resetVisibleRows()
        val category = overlay.selectedCategory
        if (category != null) {
            if (currentChannel != null) {
                // The focused channel's playlistId/streamId pair is stored before selectCategory
                // reloads the same category, and selectedChannelKey receives the category id.
                overlay.pendingRequest = currentChannel.playlistId to currentChannel.streamId
                overlay.selectedChannelKey = category.categoryId
            }
            overlay.selectCategory(category, false)
        }
        overlay.onChannelMetadataUpdated?.invoke()
        Unit
            }
            1 -> {
    overlay.epgRowAdapter.reloadPreferences()
    // Runs only while catchup is on. The three load jobs are cancelled before the catchup flags
    // and range are reset.
    if (overlay.catchupHours > 0) {
        overlay.epgLoadJob?.cancel()
        overlay.progressLoadJob?.cancel()
        overlay.archiveLoadJob?.cancel()
        overlay.catchupActive = false
        overlay.catchupHours = 0
        val catchupNow = FullscreenGuideOverlay.currentHalfHourUnix()
        overlay.rangeStartMs = catchupNow
        // The range is in Unix seconds: 172800 s is 48 hours from the current half-hour.
        overlay.rangeEndMs = catchupNow + 172800L
        overlay.progressModel.setValue(0, "overlay-exit-left", false)
        overlay.rebuildTimeHeader()
        val selected = overlay.selectedCategory
        if (selected != null) overlay.selectCategory(selected, false)
    }
    val selectedId = overlay.selectedCategory?.categoryId
    // No selected category centres position 0; a negative index from the adapter skips scrolling.
    val position = if (selectedId == null) 0 else overlay.categoryAdapter.indexOfCategory(selectedId)
    if (position >= 0) {
        (overlay.recyclerCategories.layoutManager as? CentreScrollLinearLayoutManager)?.scrollToCentre(
            position
        )
    }
    overlay.setRailVisibleFromFocus(true)
    val refresh = CategorySelectTask(selectedId, overlay, 1)
    // Any earlier rail task is removed before the new one is stored and posted, so only one queued
    // CategorySelectTask remains.
    overlay.pendingRailScroll?.let(overlay.recyclerCategories::removeCallbacks)
    overlay.pendingRailScroll = refresh
    overlay.recyclerCategories.post(refresh)
    Unit
            }
            else -> {
    // Returns false when catchup is off, no category is selected, or no row exists at the focused
    // position.
    if (overlay.catchupHours == 0) false else {
        val category = overlay.selectedCategory ?: return false
        val index = overlay.epgRowAdapter.focusedPosition
        val channel = overlay.epgRowAdapter.rows.getOrNull(index)?.channel ?: return false
        val start = FullscreenGuideOverlay.currentHalfHourUnix() - 0 * 3600L
        val end = start + 172800L
        // The window starts at the current half-hour minus zero hours and spans 48 hours; "now" is
        // passed in Unix seconds.
        overlay.loadCatchupPrograms(category, WindowBounds(start, end, 0), channel, System.currentTimeMillis() / 1000L, "overlayBackReset", false)
        true
    }
            }
        }
    }
}
