/*
 * Forwards ExoPlayer analytics events to PlayerActivity. Dropped frames and video size changes
 * refresh the stream info right away. Bandwidth estimates are stored in kbps, and stream info is
 * refreshed only when the value changes and the diagnostics overlay is enabled. On live streams,
 * loading a known placeholder segment stops playback and hands a source error to the shared
 * recovery listener.
 */
package app.player

import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState
import java.io.IOException

class PlayerAnalyticsListener(
    val activity: PlayerActivity
) : AnalyticsListener {
    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
        activity.activeOverlayMode += droppedFrames
        activity.player?.let { activity.updateStreamInfo(it) }
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        // bitrateEstimate is in bits per second; integer division gives kbps, e.g. 2_500_000 →
        // 2500 and 999 → 0, and a non-positive estimate also becomes 0.
        val kbps = if (bitrateEstimate > 0L) {
            (bitrateEstimate / 1000).toInt()
        } else {
            0
        }

        // Repeated equal estimates skip both the write and the refresh.
        if (kbps != activity.fallbackBitrateKbps) {
            activity.fallbackBitrateKbps = kbps

            if (activity.settings.isShowDiagnosticsOverlay()) {
                activity.player?.let { activity.updateStreamInfo(it) }
            }
        }
    }

    // A live stream that loads one of these segments is serving the provider's offline placeholder;
    // playback is stopped and reported as a source error.
    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        if (!activity.isLive) return
        // Loads with no URI or no final path segment are ignored.
        val segment = loadEventInfo.uri?.lastPathSegment ?: return
        val placeholderSegments = setOf("black.ts", "offline.ts", "placeholder.ts")
        // The match ignores case, so "OFFLINE.TS" also counts.
        if (segment.lowercase() in placeholderSegments) {
            val recoveryListener = PlaybackState.playerListener ?: return
            // While recovery is already handling an error, further placeholder loads do not start
            // another error cycle.
            if (recoveryListener.isHandlingError) return
            val player = recoveryListener.player
            if (!player.playWhenReady) return

            // Stopping first halts further segment loads before the error is reported.
            player.stop()
            recoveryListener.handlePlaybackError(
                ExoPlaybackException.createForSource(
                    IOException("Provider offline placeholder segment ($segment)"),
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                ),
                "This channel is currently serving an offline placeholder stream."
            )
        }
    }

    override fun onVideoSizeChanged(
        eventTime: AnalyticsListener.EventTime,
        videoSize: VideoSize
    ) {
        activity.player?.let { activity.updateStreamInfo(it) }
    }
}
