/*
 * Refreshes the recent-channel row of PlayerActivity. The channel list and logo lookup load on the
 * IO dispatcher, then the adapter is updated on the caller's dispatcher. On TV-like devices where
 * focus was inside the row, focus is put back, and focusMoved is set while that restore is under
 * way.
 */
package app.player

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.ui.player.PlayerActivity

/** Reloads the recent-channel row and, on TV devices, keeps focus inside it. */
suspend fun updateRecentChannels(activity: PlayerActivity) {
    val (channelsFromTv, logoByName) = withContext(Dispatchers.IO) {
        val list = PlayerActivity.loadRecentChannels(activity)
        Pair(list, IptvSettings.resolveLogoFolders(activity, list))
    }

    // The activity may have finished during loading; its views are then left alone.
    if (activity.isFinishing || activity.isDestroyed) return

    val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    // Counts as TV when the UI mode says television or the package manager reports a leanback or
    // television feature.
    val isTelevision =
        (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
            activity.packageManager.let {
                it.hasSystemFeature("android.software.leanback") ||
                    it.hasSystemFeature("android.hardware.type.television")
            }
    val restoreFocus = isTelevision && activity.isInRecentChannels(activity.focusedView)
    val position = activity.recentChannelPosition

    val startPos = if (position >= 0) position else 0
    if (restoreFocus) {
        activity.focusMoved = true
    }

    val adapter = activity.recentChannelAdapter
    val tiles = channelsFromTv.map { channel ->
        val logo = logoByName[channel.name] ?: channel.preferredLogoUrl
        Tile(channel = channel, logoUrl = logo)
    }
    // Skips the full rebind when the new tile list equals the current one.
    if (adapter.items != tiles) {
        adapter.items = tiles
        adapter.notifyDataSetChanged()
    }

    if (restoreFocus && activity.playerView.isControllerFullyVisible && !activity.guideVisible && !activity.controllerShown) {
        if (channelsFromTv.isEmpty()) {
            // With no channels left there is nothing to focus in the row, so focus goes to the
            // overflow button instead.
            activity.findViewById<View>(R.id.playerOverflow)?.requestFocus()
            activity.focusMoved = false
            return
        }
        // Clamps a stale saved position: position 7 with 3 channels gives 2; a negative one was
        // already turned into 0.
        val safePos = startPos.coerceIn(0, channelsFromTv.lastIndex)
        activity.recentChannelPosition = safePos
        val viewHolder = activity.recyclerRecentChannels.findViewHolderForAdapterPosition(safePos)
        viewHolder?.itemView?.requestFocus()
        // Posted to run after the adapter change is handled; on this path focusMoved is left set.
        activity.recyclerRecentChannels.post(RecentChannelFocuser(activity, safePos, 1))
        return
    }
    if (restoreFocus) {
        activity.focusMoved = false
    }
}
