/*
 * Creates periods through the wrapped source and wraps each one in EpisodeLoader with the
 * callback. releasePeriod unwraps it again, so only periods returned by createPeriod may be
 * released here, or the cast throws ClassCastException.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.Timeline
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.upstream.Allocator

/** Wraps a media source so that every period it creates is wrapped together with the given callback. */
class PeriodWrappingMediaSource(source: MediaSource, val onPeriodLoaded: () -> Unit) :
    WrappingMediaSource(source) {

    override fun createPeriod(id: MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod {
        val inner = mediaSource.createPeriod(id, allocator, startPositionUs)
        return EpisodeLoader(inner, onPeriodLoaded)
    }

    /**
     * Passes the child's timeline on unchanged.
     */
    override fun onChildSourceInfoRefreshed(timeline: Timeline) {
        refreshSourceInfo(timeline)
    }

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        mediaSource.releasePeriod((mediaPeriod as EpisodeLoader).wrapped)
    }
}
