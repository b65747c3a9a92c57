/*
 * Runs one channel's EPG fetch while holding a permit from a shared semaphore, so no more fetches
 * run at once than the semaphore has permits. Every other constructor value is handed unchanged to
 * StalkerEpgSync.fetchChannelEpg. The Ref holders, map and mutex are passed as object references,
 * so whatever the fetch writes into them is seen by the code that built this job.
 */
package tv.mitalin.iptv.data

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgDao
import tv.mitalin.iptv.data.db.PlaylistEntity

/**
 * Fetches the EPG of one channel while holding [syncSession].
 */
class EpgSyncJob(
    private val syncSession: kotlinx.coroutines.sync.Semaphore,
    private val channel: SyncedEpgChannel,
    private val cancelFlag: AtomicBoolean,
    private val reporter: () -> Any?,
    private val collectedItems: ApiClient,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val playlistId: Long,
    private val groupIdFilter: kotlinx.coroutines.sync.Mutex,
    private val focusedPosition: kotlin.jvm.internal.Ref.IntRef,
    private val focusedIdContext: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val selectedPosition: LinkedHashMap<*, *>,
    private val visibleCounter: kotlin.jvm.internal.Ref.IntRef,
    private val onCount: kotlin.jvm.internal.Ref.IntRef,
    private val initialW: Map<*, *>,
    private val initialP: SyncedEpgPlan,
    private val playlist: PlaylistEntity,
    private val channelName: Boolean,
    private val timeout: AppDatabase,
    private val contextRef: Context,
    private val position: kotlin.jvm.internal.Ref.IntRef,
    private val onCountObj: EpgDao,
    private val channelTitle: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val status: kotlin.jvm.internal.Ref.ObjectRef<*>,
) {
    /**
     * Suspends in acquire() until a permit is free. Jobs started together therefore queue here
     * rather than all fetching at once.
     */
    suspend fun run() {
        // Called outside the try, so if acquire() throws, release() is not called. Once acquire()
        // returns, the finally block runs release() even when the fetch throws or the coroutine is
        // cancelled.
        syncSession.acquire()
        try {
            // The arguments follow fetchChannelEpg's parameter order. channel goes last even
            // though it is the job's second field, so reordering these lines would pass values to
            // the wrong parameters.
            StalkerEpgSync.fetchChannelEpg(
                cancelFlag,
                reporter,
                collectedItems,
                windowStart,
                windowEnd,
                playlistId,
                groupIdFilter,
                focusedPosition,
                focusedIdContext,
                selectedPosition,
                visibleCounter,
                onCount,
                initialW,
                initialP,
                playlist,
                channelName,
                timeout,
                contextRef,
                position,
                onCountObj,
                channelTitle,
                status,
                channel,
            )
        } finally {
            syncSession.release()
        }
    }
}
