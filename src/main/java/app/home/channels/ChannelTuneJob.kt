/*
 * Resolves the channel at sourceId and index off the main path, then makes it the current channel
 * if the request is still current. It either focuses that channel in the EPG rows and shows or
 * updates the preview with the programme airing now, or falls back to selecting the channel's
 * category. The activity's pre-draw listener is detached on every early stop and on the focus
 * path, but not before the category fallback.
 */
package app.home.channels

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

class ChannelTuneJob(
    private val activity: TvHomeActivity,
    private val sourceId: Long,
    private val index: Int,
    private val fullscreen: Boolean,
    private val showOverlay: Boolean,
) {

    suspend fun run() {
        // Only the lookup runs on Dispatchers.IO; everything after it resumes on the caller's
        // dispatcher, where the activity's views and adapter are touched.
        val channel = withContext(Dispatchers.IO) {
            activity.viewModel.findChannel(sourceId, index)
        }
        if (channel == null) {
            activity.detachPreDrawListener()
            return
        }
        // Stops unless PlaybackState.lastPositionMs still equals sourceId and lastErrorCode still
        // equals index, and the activity is alive, so a job whose values no longer match leaves
        // the current state alone.
        if (PlaybackState.lastPositionMs != sourceId || PlaybackState.lastErrorCode != index || activity.isFinishing || activity.isDestroyed) {
            activity.detachPreDrawListener()
            return
        }
        activity.currentChannel = channel
        PlaybackState.currentChannel = channel
        activity.epgRowAdapter.setSelectedChannel(channel.streamId, channel.playlistId)

        val isFullscreenChannelSelect = PlaybackState.currentUserAgent
        val isInActivity = activity.pendingCategoryId
        // The in-place focus path is tried when currentUserAgent is null or blank,
        // pendingCategoryId is null, or the two are equal; otherwise the job goes straight to
        // category selection.
        if ((isFullscreenChannelSelect == null || isFullscreenChannelSelect.isBlank()) || isInActivity == null || isInActivity == isFullscreenChannelSelect) {
            // If focusChannel returns false, control falls through to the category selection below
            // instead of returning.
            val synced = activity.epgRowAdapter.focusChannel(channel.streamId, channel.playlistId)
            if (synced) {
                activity.detachPreDrawListener()
                if (showOverlay) {
                    val uiMgr = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    val isLeanbackDevice = (uiMgr?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION || activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || activity.packageManager.hasSystemFeature("android.hardware.type.television"))
                    if (isLeanbackDevice && activity.isCategoryPanelVisible) {
                        activity.setCategoryPanelVisible(false, false)
                    }
                }
                val row = activity.epgRowAdapter.rows.firstOrNull {
                    it.channel.playlistId == channel.playlistId && it.channel.streamId == channel.streamId
                }
                // Seconds since the epoch, to match startUnix and endUnix; the match is half-open,
                // so with a segment of 1000 to 1800, now equal to 1800 belongs to the next
                // segment.
                val now = System.currentTimeMillis() / 1000L
                var programme: EpgTimelineProgramme? = null
                if (row != null) {
                    programme = row.segments.firstOrNull {
                        now >= it.startUnix && now < it.endUnix
                    }?.programme
                }
                // With showOverlay the existing preview is updated; otherwise it is shown fresh.
                // The programme may be null when there is no row or no covering segment.
                if (showOverlay) {
                    activity.updatePreview(channel, programme)
                } else {
                    activity.showPreview(channel, programme)
                }
                return
            }
        }
        // A non-blank currentUserAgent becomes selectedCategoryId2; if it is blank and the channel
        // has no category, selectedCategoryId2 keeps its old value.
        if (isFullscreenChannelSelect != null && !isFullscreenChannelSelect.isBlank()) {
            activity.selectedCategoryId2 = isFullscreenChannelSelect
        } else if (activity.viewModel.findCategoryFor(channel) != null) {
            activity.selectedCategoryId2 = null
        }
        activity.selectCategoryForChannel(channel, fullscreen)
    }
}
