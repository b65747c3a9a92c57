/*
 * Picks up to batchSize channels that are not backed off per playlist or per channel, then fetches
 * a portal guide for each playlist group and writes it to the database. Within a group, channels
 * are dropped if they have no source-free entry in the synced plan, if another source covers them,
 * or if they already have programmes airing within two hours. Schedules are fetched one at a time
 * until the client is authenticated, then at most two at a time. Results are buffered and written
 * in small flushes under LockUtil, and each flush invalidates ProgrammeCache and calls
 * onChannelsUpdated. Every retry time is stored in LazyEpgState, and the shared isBusy flag stops
 * multi-channel batches from overlapping.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import epg.sync.LockUtil
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.model.Channel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fetches portal EPG for a bounded batch of channels, grouped per playlist.
 * Channels that are backed off, or whose guide is already covered by another
 * source, are skipped. Returns the number of channel guides that were written.
 */
internal class PortalEpgBatchFetcher(
    private val appContext: Context,
    private val channels: List<Channel>,
    private val batchSize: Int,
    private val onChannelsUpdated: suspend (Long, Set<String>) -> Unit,
) {

    /**
     * Returns how many channel keys were written across all playlists; it returns 0 early when
     * nothing is eligible.
     */
    suspend operator fun invoke(): Int = coroutineScope {
        val context = appContext.applicationContext
        if (channels.isEmpty()) return@coroutineScope 0
        if (!LazyEpgState.hasEnabledPlaylist(context)) return@coroutineScope 0
        // Multi-channel batches are not started while the portal client is busy.
        if (batchSize > 1 && isBusy) return@coroutineScope 0

        // Retry times are compared against the elapsed-realtime clock, the same clock used when a
        // playlist is backed off below.
        val nowElapsed = SystemClock.elapsedRealtime()
        // The capacity is clamped so a batchSize of 0 or less does not give a negative capacity;
        // such a batch selects nothing, because the size check breaks at once.
        val selected = ArrayList<Channel>(batchSize.coerceAtLeast(1))
        val seen = HashSet<Pair<Long, Int>>()
        for (channel in channels) {
            if (selected.size >= batchSize) break
            if (!LazyEpgState.isPlaylistEnabled(context, channel.playlistId)) continue
            val playlistRetryAt = LazyEpgState.playlistRetryAt[channel.playlistId] ?: 0L
            // A playlist with no retry entry reads as 0, so it is never treated as backed off.
            if (nowElapsed < playlistRetryAt) continue
            val key = channel.playlistId to channel.streamId
            // Duplicate channels with the same playlist and stream id are taken only once.
            if (!seen.add(key)) continue
            val channelRetryAt = LazyEpgState.channelRetryAt[key] ?: 0L
            if (nowElapsed >= channelRetryAt) selected.add(channel)
        }
        if (selected.isEmpty()) return@coroutineScope 0
        // A multi-channel batch marks the portal busy until it ends.
        if (batchSize > 1) isBusy = true
        // The finally block clears isBusy even when the batch fails or is cancelled.
        try {

        val database = AppDatabase.getInstance(context)
        val epgDao = database.epgDao()
        val prefs = context.getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE)
        val storeDescriptions = prefs.getBoolean("store_descriptions", true)
        val nowSec = System.currentTimeMillis() / 1000L
        // With the default of 7 days, the window starts 7 * 86400 = 604800 seconds before now; the
        // product is computed as a Long.
        val keepFrom = nowSec - prefs.getInt("past_days_to_keep", 7) * 86400L
        val fetchUntil = nowSec + 259200L // 3 days ahead
        val liveUntil = nowSec + 7200L // 2 hours ahead
        var updatedCount = 0

        for ((playlistId, group) in selected.groupBy { it.playlistId }) {
            ensureActive()
            val playlist = database.playlistDao().getById(playlistId) ?: continue
            // Only portal playlists (type 3) carry a synced EPG plan.
            if (playlist.type != 3) {
                // A non-portal playlist is disabled, so the enabled check above skips it in later
                // batches.
                LazyEpgState.setPlaylistEnabled(context, playlistId, false)
                continue
            }
            val plan = SyncedEpgStore.get(context).getPlan(playlistId) ?: continue
            val planChannels = plan.channels.associateBy { it.streamId }
            // The bounds "tepg:<id>:" and "tepg:<id>;" span every key with the "tepg:<id>:"
            // prefix, because ';' directly follows ':' in ASCII.
            val coveredElsewhere = epgDao.futureChannelsFromOtherSourcesInRange(
                "tepg:${playlist.id}:",
                "tepg:${playlist.id};",
                nowSec,
                "stalker_portal_guide",
            ).toHashSet()

            val candidates = group.mapNotNull { channel ->
                val synced = planChannels[channel.streamId]
                // Only plan channels with a null sourceId are fetched from the portal; a channel
                // missing from the plan yields null.
                if (synced != null && synced.sourceId == null) {
                    val channelKey = plan.key(playlist.id, synced.streamId, synced.tvgId)
                    if (channelKey !in coveredElsewhere) {
                        Triple(channel, synced, channelKey)
                    } else {
                        LazyEpgState.rememberWithTtl(channel.streamId, playlistId, 14400000L) // 4 h
                        null
                    }
                } else {
                    null
                }
            }
            if (candidates.isEmpty()) continue

            val timeline = epgDao.getTimelineProjectionForChannels(
                candidates.map { it.third }, nowSec, liveUntil
            )
            // A programme counts as live when it overlaps now through two hours ahead: with
            // nowSec=1000, a show from 900 to 1100 counts, but one ending at 1000 does not.
            val liveKeys = timeline.mapNotNullTo(HashSet()) { programme ->
                if (programme.startUnix <= liveUntil && programme.endUnix > nowSec) programme.channelTvgId else null
            }
            val pending = candidates.filter { candidate ->
                if (candidate.third in liveKeys) {
                    LazyEpgState.rememberWithTtl(candidate.first.streamId, playlistId, 14400000L) // 4 h
                    false
                } else {
                    true
                }
            }
            if (pending.isEmpty()) continue

            val client = ApiClient(playlist.serverUrl, SecureStringStore.decrypt(context, playlist.password))
            // Guides are buffered by channel key until flushed, and a repeated key replaces the
            // earlier entry.
            val batch = LinkedHashMap<String, Pair<SyncedEpgChannel, List<StalkerProgramme>>>(4)
            val mutex = Mutex()
            val aborted = AtomicBoolean(false)
            var failures = 0
            var flushedAny = false
            var index = 0

            // Writes the buffered guides and notifies listeners about the updated channel keys.
            suspend fun flush() {
                // Both call sites hold mutex, so the buffer and counters are not changed while a
                // flush copies and clears them.
                if (batch.isEmpty()) return
                val toWrite = LinkedHashMap(batch)
                batch.clear()
                flushedAny = true
                val writtenKeys = LinkedHashSet<String>()
                LockUtil.withLock {
                    for ((channelKey, fetched) in toWrite) {
                        ensureActive()
                        epgDao.reconcileChannel(
                            channelKey,
                            fetched.second.map { it.toEntity(channelKey, storeDescriptions) },
                            nowSec,
                        )
                        writtenKeys.add(channelKey)
                    }
                }
                if (writtenKeys.isEmpty()) return
                updatedCount += writtenKeys.size
                ProgrammeCache.invalidateChannels(playlistId, writtenKeys)
                onChannelsUpdated(playlistId, writtenKeys)
            }

            suspend fun fetchOne(candidate: Triple<Channel, SyncedEpgChannel, String>) {
                // After an abort, fetches that are already queued return here without calling the
                // portal.
                if (aborted.get()) return
                ensureActive()
                val (channel, synced, channelKey) = candidate
                try {
                    val programmes = client.getEpgSchedule(synced.streamId, keepFrom, fetchUntil)
                    mutex.withLock {
                        // A success resets the count, so only consecutive failures lead to a
                        // playlist back-off.
                        failures = 0
                        if (programmes.isEmpty()) {
                            LazyEpgState.rememberWithTtl(channel.streamId, playlistId, 1800000L) // 30 min
                            return@withLock
                        }
                        // A guide with something airing in the next two hours is remembered for 4
                        // h; otherwise it is remembered for 30 min.
                        val airingSoon = programmes.any { it.start <= liveUntil && it.end > nowSec }
                        LazyEpgState.rememberWithTtl(
                            channel.streamId,
                            playlistId,
                            if (airingSoon) 14400000L else 1800000L,
                        )
                        batch[channelKey] = synced to programmes
                        // The first flush happens at 2 buffered guides and later ones at 4, so 6
                        // successes flush after the 2nd and the 6th.
                        if (batch.size >= (if (flushedAny) 4 else 2)) flush()
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not counted as a fetch failure.
                    throw e
                } catch (e: Exception) {
                    mutex.withLock {
                        failures++
                        LazyEpgState.rememberWithTtl(channel.streamId, playlistId, 1800000L) // 30 min
                        // Too many consecutive failures: back off the whole playlist for 5 min.
                        if (failures >= 4) {
                            // The playlist is skipped for 300000 ms (5 min) by the selection loop
                            // in later batches.
                            LazyEpgState.playlistRetryAt[playlistId] = SystemClock.elapsedRealtime() + 300000L
                            aborted.set(true)
                        }
                    }
                }
            }

            // Fetch one by one until the portal session is established.
            while (index < pending.size && !aborted.get() && !client.hasAuthentication()) {
                // Sequential calls are spaced 150 ms apart while no session exists yet.
                if (index > 0) delay(150L)
                fetchOne(pending[index])
                index++
            }
            if (index < pending.size && !aborted.get()) {
                // The semaphore caps concurrent portal requests at two.
                val semaphore = Semaphore(2)
                // The inner scope waits for every launched fetch before the final flush; abort is
                // checked only when each fetch is launched.
                coroutineScope {
                    while (index < pending.size && !aborted.get()) {
                        val candidate = pending[index]
                        index++
                        launch { semaphore.withPermit { fetchOne(candidate) } }
                    }
                }
            }
            // Writes any leftovers below the flush threshold.
            mutex.withLock { flush() }
        }
        updatedCount
        } finally {
            if (batchSize > 1) isBusy = false
        }
    }

    /**
     * isBusy is shared by every instance, and single-channel calls neither check nor set it.
     */
    companion object {
        /** True while a multi-channel batch fetches portal guides. */
        @Volatile
        var isBusy = false
    }
}

/** The programme as a guide row of [channelKey]; its description is kept only when [storeDescriptions]. */
internal fun StalkerProgramme.toEntity(channelKey: String, storeDescriptions: Boolean): EpgProgrammeEntity =
    EpgProgrammeEntity(
        channelTvgId = channelKey,
        title = title,
        description = if (storeDescriptions) description else "",
        startUnix = start,
        endUnix = end,
    )
