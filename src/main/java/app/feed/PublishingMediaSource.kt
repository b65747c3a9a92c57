/*
 * Wraps one media item as a live-style source that creates a BufferedMediaPeriod per request and
 * passes it publish. The period can then republish a dynamic, seekable timeline whose window
 * covers the buffered range. prepareSourceInternal enables publishing and sends a one-microsecond
 * placeholder window. Both release paths release the tracked period and reset the shared playback
 * stats.
 */
package app.feed

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.upstream.Allocator

internal class PublishingMediaSource(
	private val mediaItem: MediaItem,
	private val dataSourceFactory: DataSource.Factory,
	private val playbackStats: RewindState,
	private val memoryCallback: () -> Unit
) : BaseMediaSource() {
	/**
	 * Only the most recently created period is tracked, so releaseSourceInternal releases just
	 * that one.
	 */
	private var activePeriod: BufferedMediaPeriod? = null

	private fun publish(startUs: Long, endUs: Long) {
		if (!playbackStats.enabled) return
		// The duration is kept at least 1 µs. The default start sits 1.5 s before the window end;
		// e.g. start 10 s and end 40 s give a 30 s window that starts playback at 28.5 s.
		val durationUs = (endUs - startUs).coerceAtLeast(1)
		playbackStats.startTimeUs = startUs
		refreshSourceInfo(
			SinglePeriodTimeline(
				/* periodDurationUs = */ C.TIME_UNSET,
				/* windowDurationUs = */ durationUs,
				/* windowPositionInPeriodUs = */ startUs,
				/* windowDefaultStartPositionUs = */ (durationUs - 1_500_000).coerceAtLeast(0),
				/* isSeekable = */ true,
				/* isDynamic = */ true,
				/* useLiveConfiguration = */ true,
				/* manifest = */ null,
				/* mediaItem = */ mediaItem
			)
		)
	}

	override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod {
		return BufferedMediaPeriod(mediaItem, dataSourceFactory, playbackStats, ::publish, memoryCallback).also { activePeriod = it }
	}
	override fun getMediaItem(): MediaItem = mediaItem
	override fun maybeThrowSourceInfoRefreshError() = Unit

	override fun prepareSourceInternal(listener: TransferListener?) {
		playbackStats.enabled = true
		publish(0, 1)
	}

	override fun releasePeriod(mediaPeriod: MediaPeriod) {
		(mediaPeriod as BufferedMediaPeriod).release()
		activePeriod = null
	}

	override fun releaseSourceInternal() {
		activePeriod?.release()
		activePeriod = null
		playbackStats.reset()
	}
}
