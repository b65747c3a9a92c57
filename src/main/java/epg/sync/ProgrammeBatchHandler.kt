/*
 * Receives parsed programmes in batches, maps each onto the streams that use its channel id, and
 * writes the results to the staging store in chunks of at most 500. With no SyncedEpgState, a
 * programme is written under its own id. With one, it is copied once per matching stream under
 * that stream's plan key, shifted by the feed and channel offsets. Copies are filtered by source,
 * kept and protected keys, pinning and age. channelOwners, pinnedChannels and the writer carry
 * state from one batch to the next.
 */
package epg.sync

import app.kotlin.SyncCoordinator
import app.epg.EpgStage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.SyncedEpgFeed
import tv.mitalin.iptv.data.SyncedEpgState
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.worker.EpgSyncWorker

class ProgrammeBatchHandler(
    private val throttled: Boolean,
    private val state: SyncedEpgState?,
    private val feed: SyncedEpgFeed,
    private val channelOwners: LinkedHashMap<String, String>,
    private val cutoffUnix: Long,
    private val writer: EpgStage,
    private val scope: CoroutineScope,
    private val worker: EpgSyncWorker,
    private val lockId: Long,
    private val syncState: EpgSettingsStore,
    private val deadline: Long,
    private val progressRef: Ref.LongRef
) : (List<EpgProgrammeEntity>) -> Unit {
    override fun invoke(programmeBatch: List<EpgProgrammeEntity>) {
        startProgressTimer(progressRef) {
            checkSyncAlive(scope, worker, lockId, syncState, deadline, progressRef)
        }
        // Don't starve the UI during large imports: pace writes while the app is in use.
        if (!throttled && SyncCoordinator.isAppReady()) {
            checkSyncAlive(scope, worker, lockId, syncState, deadline, progressRef)
            // The 25 ms pause happens once per batch, not once per programme.
            Thread.sleep(25L)
        }

        // A fresh buffer is used for each batch. Flushing at exactly 500 and once after the loop
        // means no programme is left unwritten.
        val safeStorageBatch = ArrayList<EpgProgrammeEntity>(500)
        fun flushSafeStorageBatch() {
            if (safeStorageBatch.isEmpty()) return
            checkSyncAlive(scope, worker, lockId, syncState, deadline, progressRef)
            writer.insertProgrammes(safeStorageBatch)
            safeStorageBatch.clear()
        }

        for (programme in programmeBatch) {
            val expandedProgrammes = if (state != null) {
                // Ids are trimmed and lowercased before lookup, so " Foo.Bar " finds the entry
                // foo.bar. An unknown id yields no copies.
                val cId = programme.channelTvgId.trim().lowercase()
                // Streams tied to a source id other than this feed are skipped.
                state.channelsByTvgId[cId].orEmpty().mapNotNull { matchedChannel ->
                    if (matchedChannel.sourceId != null && matchedChannel.sourceId != feed.id) return@mapNotNull null
                    val key = state.plan.key(
                        state.planId,
                        matchedChannel.streamId,
                        matchedChannel.tvgId
                    )
                    if (matchedChannel.sourceId == null && key in state.keptKeys) return@mapNotNull null
                    // Automatic matches with a protected key are skipped only when a source label
                    // is set and this feed is not the plan's first feed.
                    if (matchedChannel.sourceId == null && state.sourceLabel != null && state.plan.feeds.firstOrNull()?.id != feed.id && key in state.protectedAutomatic) return@mapNotNull null
                    // Offsets are minutes, summed and then turned into seconds. For example, feed
                    // 60 plus channel -30 adds 1800 s to start and end.
                    val offsetSeconds = (feed.offset + matchedChannel.offset) * 60L
                    // The age check compares the shifted end with generatedAt and runs before the
                    // pin, so a dropped old programme never claims a stream.
                    if (programme.endUnix + offsetSeconds < state.generatedAt) return@mapNotNull null
                    // An automatically matched stream takes its guide from the first feed that supplies it.
                    if (matchedChannel.sourceId == null && state.pinnedChannels.getOrPut(matchedChannel.streamId) { feed.id } != feed.id) return@mapNotNull null
                    programme.copy(
                        channelTvgId = key,
                        startUnix = programme.startUnix + offsetSeconds,
                        endUnix = programme.endUnix + offsetSeconds
                    )
                }
            } else {
                listOf(programme)
            }
            for (expanded in expandedProgrammes) {
                // Each plan key records the first tvg id seen for it, even for copies that the
                // cutoff then drops.
                if (state != null) channelOwners.putIfAbsent(expanded.channelTvgId, programme.channelTvgId)
                // The cutoff is compared with the shifted end time, so the offsets decide which
                // copies survive.
                if (expanded.endUnix < cutoffUnix) continue
                safeStorageBatch.add(expanded)
                if (safeStorageBatch.size == 500) flushSafeStorageBatch()
            }
        }
        // Writes the remainder below 500. An empty buffer returns without running the liveness
        // check.
        flushSafeStorageBatch()
    }
}
