package app.cast

import androidx.media3.common.C
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

/**
 * Extractor output that keeps one [QueueTrackOutput] per track id, all feeding one shared queue.
 */
class TrackRegistry : ExtractorOutput {

    /** Shared queue handed to every track output. */
    val queue = LinkedBlockingQueue<QueuedSample>(512)
    /**
     * Keyed by extractor track id, with one output per id for the life of this registry.
     */
    val tracks = ConcurrentHashMap<Int, QueueTrackOutput>()

    @Volatile
    var seekMap: SeekMap? = null
        private set

    @Volatile
    var tracksEnded = false
        private set

    private var primaryTrack: QueueTrackOutput? = null
    private var secondaryTrack: QueueTrackOutput? = null

    override fun track(id: Int, type: Int): TrackOutput {
        // A repeated id returns the existing output instead of replacing it along with its
        // buffered data.
        tracks[id]?.let { return it }
        val q = QueueTrackOutput(type, queue)
        // putIfAbsent settles a race between two callers for the same id. The losing caller's new
        // output is dropped, and both callers get the stored one.
        return tracks.putIfAbsent(id, q) ?: q
    }

    override fun endTracks() { tracksEnded = true }
    override fun seekMap(seekMap: SeekMap) { this.seekMap = seekMap }

    /**
     * Selects the first video track with a known format and the best-ranked audio track;
     * every other track is disabled and its buffer reset.
     */
    fun selectTracks() {
        // This takes the first match in ConcurrentHashMap iteration order, which does not follow
        // the order tracks were registered in.
        val video = tracks.values
            .filter { it.mode == C.TRACK_TYPE_VIDEO && it.currentFormat != null }
            .firstOrNull()
        // Ranking puts default-flagged tracks first, then AAC or MPEG audio, then the fewest channels.
        val audio = tracks.values
            .filter { it.mode == C.TRACK_TYPE_AUDIO && it.currentFormat != null }
            .sortedWith(SortComparator(0, SortComparator(1, compareByDescending<QueueTrackOutput> { (it.currentFormat?.selectionFlags ?: 0) and C.SELECTION_FLAG_DEFAULT })))
            .firstOrNull()
        primaryTrack = video
        secondaryTrack = audio
        // If no video or audio track qualifies, every track ends up disabled.
        tracks.values.forEach {
            val selected = it === video || it === audio
            it.enabled = selected
            if (!selected) it.buffer.reset()
        }
    }

    /**
     * Uses the same filter as the video pick in selectTracks, so true means that call will set a
     * primary track.
     */
    fun hasPrimaryCandidate(): Boolean = tracks.values.any { it.mode == C.TRACK_TYPE_VIDEO && it.currentFormat != null }

    fun getPrimaryTrack() = primaryTrack
    fun getSecondaryTrack() = secondaryTrack
}
