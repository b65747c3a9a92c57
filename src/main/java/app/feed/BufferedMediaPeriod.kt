/*
 * Implements a single-period media period that reads one stream on a shared background thread,
 * feeds the first extractor that recognises it, and keeps the decoded samples in per-track queues
 * as a rewind buffer. The loader pauses in waitForMemory whenever the allocator is near the
 * playbackStats.bufferBytes budget. Meanwhile discardOldSamples, run on the playback looper, trims
 * the queues and publishes writeTimeUs and lastUpdateUs into playbackStats. Every seek or track
 * selection is clamped between those two values. Tracks are exposed only after endTracks and after
 * each track has a format, and onPrepared is then posted to the playback looper. State shared
 * between the loader thread and the playback thread is guarded by lock.
 */
package app.feed

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.StreamKey
import androidx.media3.common.TrackGroup
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.DummyTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Must be constructed on a thread with a Looper, because discards and onPrepared are posted back
 * to that thread.
 */
internal class BufferedMediaPeriod(
	private val mediaItem: MediaItem,
	private val dataSourceFactory: DataSource.Factory,
	private val playbackStats: RewindState,
	internal val publisher: (Long, Long) -> Unit,
	internal val memoryCallback: () -> Unit
) : MediaPeriod, ExtractorOutput {
	internal val allocator = DefaultAllocator(true, 65_536)
	internal val lock = Object()
	/**
	 * Keyed by extractor track id in registration order; a snapshot of the values becomes
	 * trackOutputList once tracks are exposed.
	 */
	private val trackOutputs = LinkedHashMap<Int, RewindTrackOutput>()
	private var trackOutputList = listOf<RewindTrackOutput>()
	private var trackGroups = TrackGroupArray.EMPTY
	internal var videoTrackId: Int? = null
	private var selectedTracks: LinkedHashSet<RewindTrackOutput>? = null
	private val playbackHandler = Handler(checkNotNull(Looper.myLooper()) { "Playback looper required" })
	/**
	 * Set while a delayed discard is pending, so that bursts of scheduleDiscard calls share a
	 * single post.
	 */
	private val scheduled = AtomicBoolean()
	private var pendingDiscontinuityUs = C.TIME_UNSET
	private var lastBufferedUs = 0L
	private var callback: MediaPeriod.Callback? = null
	@Volatile
	internal var loadError: IOException? = null
	@Volatile
	internal var loadingComplete = false
	@Volatile
	internal var released = false
	private var tracksFinished = false
	@Volatile
	private var tracksEnded = false
	@Volatile
	private var dataSource: DataSource? = null
	private var loadTask: Future<*>? = null
	private var playbackPositionUs = 0L
	private var pendingUs = 0L
	internal var lastSeekUs = 0L
	internal var initialSeekUs = C.TIME_UNSET
	internal fun scheduleDiscard() {
		if (!released && scheduled.compareAndSet(false, true)) {
			playbackHandler.postDelayed({
				if (released) return@postDelayed
				scheduled.set(false)
				discardOldSamples()
			}, 50)
		}
	}
	/**
	 * Returns true only when the newest buffered timestamp has advanced since the previous call.
	 */
	override fun continueLoading(loadingInfo: LoadingInfo): Boolean {
		playbackPositionUs = loadingInfo.playbackPositionUs
		discardOldSamples()
		val upstreamUs = playbackStats.lastUpdateUs
		val progressed = upstreamUs.let {
			val moved = it > lastBufferedUs
			lastBufferedUs = it
			moved
		}
		return progressed
	}

	// Drops samples behind the rewind window, trimming further ahead while the allocator is over budget.
	private fun discardOldSamples() {
		synchronized(lock) {
			val selected = selectedTracks ?: trackOutputs.values
			val currentTracks = selected.filter { it.type == C.TRACK_TYPE_VIDEO || it.type == C.TRACK_TYPE_AUDIO }
			var maxUs = currentTracks.map { it.sampleQueue.largestQueuedTimestampUs }.filterNot { it == Long.MIN_VALUE }.maxOrNull() ?: 0L
			val writeUs = (playbackPositionUs - playbackStats.mode * 1_000_000L).coerceAtLeast(0L)
			val safeUs = (writeUs - 3_000_000L).coerceAtLeast(0L)
			trackOutputs.values.forEach { it.sampleQueue.discardTo(safeUs, true, false) }
			var limit = safeUs
			var pass = 0
			// While memory is still over budget, move the cut point a third of the way toward the
			// newest sample, at least 100 ms each pass, for at most 8 passes; e.g. safeUs 7 s and
			// maxUs 16 s give limits of 10 s and then 12 s.
			while (allocator.totalBytesAllocated >= playbackStats.bufferBytes - 65_536 && limit < maxUs && pass++ < 8) {
				limit += ((maxUs - limit) / 3).coerceAtLeast(100_000L)
				trackOutputs.values.forEach { it.sampleQueue.discardTo(limit, true, false) }
			}
			val earliestUs = currentTracks.map { it.sampleQueue.firstTimestampUs }.filterNot { it == Long.MIN_VALUE }.minOrNull() ?: 0L
			if (maxUs < earliestUs) maxUs = earliestUs
			// If trimming has already removed samples past writeUs, the write point moves into the
			// kept data, at most 1.5 s past the earliest sample; e.g. earliest 12 s and max 16 s
			// give 13.5 s.
			playbackStats.writeTimeUs = if (earliestUs > writeUs) (earliestUs + ((maxUs - earliestUs) / 2).coerceAtMost(1_500_000L)).coerceAtMost(maxUs) else writeUs.coerceAtLeast(earliestUs)
			playbackStats.lastUpdateUs = maxUs
			allocator.totalBytesAllocated
			// When playback has fallen more than 100 ms behind the oldest kept sample, queue a
			// jump to 1.5 s past it, which readDiscontinuity later applies.
			if (tracksFinished && playbackPositionUs + 100_000 < earliestUs) pendingDiscontinuityUs = (earliestUs + 1_500_000).coerceAtMost(maxUs)
		}
	}

	/**
	 * Runs on the loader thread and polls in 25 ms waits, which release's notifyAll cuts short;
	 * after 3 s still over budget it calls memoryCallback and fails the load.
	 */
	@Throws(IOException::class)
	internal fun waitForMemory() {
		val deadlineMs = SystemClock.elapsedRealtime() + 3000
		while (!released && allocator.totalBytesAllocated >= playbackStats.bufferBytes - 65_536) {
			scheduleDiscard()
			synchronized(lock) { lock.wait(25) }
			if (SystemClock.elapsedRealtime() >= deadlineMs) {
				memoryCallback.invoke()
				throw IOException("This feed needs more memory than the local rewind limit.")
			}
		}
	}
	override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
		playbackPositionUs = positionUs
		discardOldSamples()
	}
	override fun endTracks() {
		tracksEnded = true
		scheduleDiscard()
	}
	override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long = coerce(positionUs)
	/**
	 * Reports end of source only when loading finished without an error; otherwise it reports the
	 * newest buffered timestamp.
	 */
	override fun getBufferedPositionUs(): Long = when {
		loadingComplete && loadError == null -> C.TIME_END_OF_SOURCE
		else -> playbackStats.lastUpdateUs
	}
	override fun getNextLoadPositionUs(): Long = if (loadingComplete) C.TIME_END_OF_SOURCE else playbackStats.lastUpdateUs
	override fun getStreamKeys(trackSelections: List<ExoTrackSelection>): List<StreamKey> = emptyList()
	override fun getTrackGroups(): TrackGroupArray = trackGroups
	override fun isLoading(): Boolean = !released && !loadingComplete
	@Throws(IOException::class)
	override fun maybeThrowPrepareError() {
		loadError?.let { throw it }
	}
	/**
	 * Clamps to [writeTimeUs, max(lastUpdateUs, writeTimeUs)]; e.g. with a window of 13.5 to 16 s,
	 * a request for 5 s resolves to 13.5 s.
	 */
	private fun coerce(positionUs: Long): Long {
		return positionUs.coerceIn(playbackStats.writeTimeUs, if (playbackStats.lastUpdateUs >= playbackStats.writeTimeUs) playbackStats.lastUpdateUs else playbackStats.writeTimeUs)
	}

	override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
		this.callback = callback
		playbackPositionUs = positionUs
		// purge drops cancelled tasks from the shared queue before this load is queued.
		loadTask = loadExecutor.apply { purge() }.submit {
			try {
				val source = dataSourceFactory.createDataSource()
				dataSource = source
				val uri = checkNotNull(mediaItem.localConfiguration).uri
				val input = DefaultExtractorInput(source, 0, source.open(DataSpec(uri)))
				// Use the first extractor that recognises the stream.
				val extractor = DefaultExtractorsFactory().createExtractors().firstOrNull {
					try {
						it.sniff(input)
					} catch (eof: EOFException) {
						false
					} finally {
						// Each extractor must sniff from the stream start, so the peek position is
						// rewound whether the sniff matched, failed or hit EOF.
						input.resetPeekPosition()
					}
				} ?: throw IOException("Unrecognized feed format")
				extractor.init(this)
				val positionHolder = PositionHolder()
				while (!released) {
					// Blocks before every read, so the extractor only writes samples when the
					// buffer has room.
					waitForMemory()
					if (released) break
					val result = extractor.read(input, positionHolder)
					if (tracksEnded && !tracksFinished) {
						// Tracks are exposed once every declared track has reported its format.
						val ready = synchronized(lock) {
							val outputs = trackOutputs.values.toList()
							val formats = outputs.map { it.sampleQueue.upstreamFormat }
							if (formats.any { it == null }) {
								false
							} else {
								// trackGroups is built in the same order as trackOutputList, so
								// selectTracks can map a group index straight to its output.
								trackOutputList = outputs
								trackGroups = TrackGroupArray(*formats.map { TrackGroup(it!!) }.toTypedArray())
								tracksFinished = true
								true
							}
						}
						if (ready) playbackHandler.post { if (!released) this.callback?.onPrepared(this) }
					}
					if (result == Extractor.RESULT_END_OF_INPUT) break
				}
				if (!released && !tracksFinished) throw IOException("Feed ended before every track reported a format")
			} catch (error: IOException) {
				// Errors raised after release are dropped; loadingComplete is still set, so
				// isLoading turns false either way.
				if (!released) loadError = error
			} catch (error: RuntimeException) {
				if (!released) loadError = IOException(error)
			} finally {
				loadingComplete = true
			}
		}
	}
	/**
	 * Consumes a jump queued by discardOldSamples, seeking the queues to it and reporting it once.
	 */
	override fun readDiscontinuity(): Long {
		return pendingDiscontinuityUs
			.takeIf { it != C.TIME_UNSET }
			?.let {
				pendingDiscontinuityUs = C.TIME_UNSET
				seekToUs(it)
			} ?: C.TIME_UNSET
	}

	override fun reevaluateBuffer(positionUs: Long) {
		playbackPositionUs = positionUs
		discardOldSamples()
	}
	override fun seekMap(seekMap: SeekMap) {}
	override fun seekToUs(positionUs: Long): Long {
		val resolved = coerce(positionUs)
		synchronized(lock) {
			trackOutputList.forEach { it.sampleQueue.seekTo(resolved, true) }
		}
		playbackPositionUs = resolved
		pendingDiscontinuityUs = C.TIME_UNSET
		return resolved
	}
	/**
	 * New streams, and streams that may not be retained, get their queue seeked and a reset flag;
	 * retained streams are left untouched. The selected set then limits which tracks
	 * discardOldSamples measures.
	 */
	override fun selectTracks(selections: Array<ExoTrackSelection?>, mayRetainStreamFlags: BooleanArray, streams: Array<SampleStream?>, streamResetFlags: BooleanArray, positionUs: Long): Long {
		val resolved = coerce(positionUs)
		val selected = LinkedHashSet<RewindTrackOutput>()
		streams.indices.forEach { index ->
			selections[index]?.let { selected.add(trackOutputList[trackGroups.indexOf(it.trackGroup)]) }
			streams[index] = when {
				selections[index] == null -> null
				streams[index] == null || !mayRetainStreamFlags[index] -> trackOutputList[trackGroups.indexOf(selections[index]!!.trackGroup)].also {
					synchronized(lock) { it.sampleQueue.seekTo(resolved, true) }
					streamResetFlags[index] = true
				}.let { RewindSampleStream(this, it.sampleQueue) }
				else -> streams[index]
			}
		}
		synchronized(lock) {
			selectedTracks = selected
		}
		playbackPositionUs = resolved
		discardOldSamples()
		return resolved
	}
	override fun track(trackId: Int, trackType: Int): TrackOutput = synchronized(lock) {
		// A repeated id returns its existing output; after 16 outputs, or once tracks are exposed,
		// new ids get a dummy output that drops their data.
		trackOutputs[trackId] ?: if (trackOutputs.size >= 16 || tracksFinished) DummyTrackOutput() else RewindTrackOutput(this, trackId, trackType).also {
			trackOutputs[trackId] = it
			// The first track registered is recorded, and any later video track replaces it.
			if (videoTrackId == null || trackType == C.TRACK_TYPE_VIDEO) videoTrackId = trackId
		}
	}

	/**
	 * Can be called more than once. Setting released first stops the loader loop and any posted
	 * callbacks. notifyAll wakes a loader waiting for memory. The data source is closed on a
	 * separate executor, so the calling thread does not do the close.
	 */
	fun release() {
		if (!released) {
			released = true
			playbackStats.reset()
			playbackHandler.removeCallbacksAndMessages(null)
			loadTask?.cancel(true)
			synchronized(lock) {
				trackOutputs.values.forEach { it.sampleQueue.release() }
				trackOutputs.clear()
				allocator.trim()
				lock.notifyAll()
			}
			val source = dataSource
			releaseExecutor.execute { DataSourceUtil.closeQuietly(source) }
		}
	}

	companion object {
		/**
		 * Both executors are shared by every instance; loads run on two daemon threads, so at most
		 * two periods load at once.
		 */
		private val loadExecutor = ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, LinkedBlockingQueue(), ThreadFactory { r -> Thread(r, "rewind-load").apply { isDaemon = true } })
		private val releaseExecutor: ExecutorService = Executors.newFixedThreadPool(2, ThreadFactory { r -> Thread(r, "rewind-release").apply { isDaemon = true } })
	}
}
