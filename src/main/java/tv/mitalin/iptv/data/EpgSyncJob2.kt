/*
 * Wraps a single call to syncChannelEpg so that only one such sync runs at a time under a shared
 * Mutex. Every constructor value is passed straight through unchanged. The one exception is
 * pendingPair, which is moved to the last argument.
 */
package tv.mitalin.iptv.data

import android.content.Context
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgDao

internal class EpgSyncJob2(
    private val syncMutex: Mutex,
    private val pendingPair: Triple<Any?, Any?, Any?>,
    private val cancelled: AtomicBoolean,
    private val channels: CoroutineScope,
    private val reporter: ApiClient,
    private val nowMs: Long,
    private val dayMs: Long,
    private val feedFingerprintMs: Long,
    private val completionFingerprints: kotlinx.coroutines.sync.Mutex,
    private val retryAtMs: kotlin.jvm.internal.Ref.IntRef,
    private val windowStartMs: Long,
    private val matchCountsByFeed: LinkedHashMap<*, *>,
    private val credentialsToSync: kotlin.jvm.internal.Ref.BooleanRef,
    private val baselineMs: Long,
    private val planState: kotlin.jvm.internal.Ref.IntRef,
    private val continuation: suspend (Any?, Any?) -> Any?,
    private val database: AppDatabase,
    private val context: Context,
    private val plan: SyncedEpgPlan,
    private val dao: EpgDao,
    private val forceSync: Boolean,
) {
    // Runs the channel EPG sync while holding the sync mutex.
    suspend fun run() {
        // lock() suspends until the mutex is free. It is called before the try, so a wait that
        // ends in cancellation never reaches the unlock.
        syncMutex.lock()
        try {
            syncChannelEpg(
                cancelled,
                channels,
                reporter,
                nowMs,
                dayMs,
                feedFingerprintMs,
                completionFingerprints,
                retryAtMs,
                windowStartMs,
                matchCountsByFeed,
                credentialsToSync,
                baselineMs,
                planState,
                continuation,
                database,
                context,
                plan,
                dao,
                forceSync,
                pendingPair,
            )
        } finally {
            // Unlocking in finally releases the mutex even when the sync throws or is cancelled.
            syncMutex.unlock()
        }
    }
}
