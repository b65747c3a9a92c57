/*
 * Launches synced guide imports, one per channel, as child coroutines of the receiving scope,
 * resuming from a shared cursor. Every counter, result map, lock and permit is passed straight
 * through to importSyncedChannel, so all launched jobs share them. The launcher itself only walks
 * the list, checks for cancellation and paces the launches. The loop never waits for an import to
 * finish before launching the next; it suspends only for the delays.
 */
package tv.mitalin.iptv.data

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgDao
import tv.mitalin.iptv.data.db.PlaylistEntity

/**
 * Queues one IO import job per synced guide channel, starting at [cursor], until
 * every channel is queued or [cancelled] is set. Channels past the cursor are
 * queued 50 ms apart.
 */
internal fun syncedChannelImportLauncher(
    cursor: Ref.IntRef,
    channels: List<SyncedEpgChannel>,
    cancelled: AtomicBoolean,
    checkCancelled: () -> Unit,
    permits: kotlinx.coroutines.sync.Semaphore,
    fetcher: SyncedEpgFetcher,
    epgSourceId: Long,
    fromMs: Long,
    toMs: Long,
    lock: kotlinx.coroutines.sync.Mutex,
    importedCount: Ref.IntRef,
    lastError: Ref.ObjectRef<Any?>,
    channelResults: LinkedHashMap<String, Any?>,
    matchedCount: Ref.IntRef,
    skippedCount: Ref.IntRef,
    channelAliases: Map<String, Any?>,
    plan: SyncedEpgPlan,
    playlist: PlaylistEntity,
    replaceExisting: Boolean,
    database: AppDatabase,
    context: Context,
    processedCount: Ref.IntRef,
    dao: EpgDao,
    firstFailure: Ref.ObjectRef<Any?>,
    lastChannelId: Ref.ObjectRef<Any?>,
): suspend CoroutineScope.() -> Unit = {
    for (index in cursor.element until channels.size) {
        // A set flag stops further launches, but jobs that have already been launched are not
        // touched here.
        if (cancelled.get()) break
        checkCancelled()
        // Only the channel at the cursor starts without waiting; each later one waits 50 ms first.
        // For example, with the cursor at 3 and 6 channels, channels 3, 4 and 5 launch at about 0,
        // 50 and 100 ms.
        if (index > cursor.element) delay(50L)
        val channel = channels[index]
        // Each channel runs in its own job on Dispatchers.IO. Any limit on how many fetch at once
        // rests with the permits handed to importSyncedChannel.
        launch(Dispatchers.IO) {
            importSyncedChannel(
                permits,
                channel,
                cancelled,
                checkCancelled,
                fetcher,
                epgSourceId,
                fromMs,
                toMs,
                lock,
                importedCount,
                lastError,
                channelResults,
                matchedCount,
                skippedCount,
                channelAliases,
                plan,
                playlist,
                replaceExisting,
                database,
                context,
                processedCount,
                dao,
                firstFailure,
                lastChannelId,
            )
        }
    }
}
