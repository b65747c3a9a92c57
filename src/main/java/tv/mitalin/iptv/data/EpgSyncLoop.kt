/*
 * Launches one IO coroutine per channel entry, starting at a shared counter, and each one runs
 * EpgSyncJob2. The constructor only stores its arguments. Every argument except counter and
 * channels is passed unchanged to each job, so all jobs share the mutexes, ref holders, results
 * map and cancel flag.
 */
package tv.mitalin.iptv.data

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgDao

internal class EpgSyncLoop(
    counter: kotlin.jvm.internal.Ref.IntRef,
    channels: List<Triple<Any?, Any?, Any?>>,
    cancelled: AtomicBoolean,
    progress: kotlinx.coroutines.sync.Mutex,
    parentScope: CoroutineScope,
    epgSource: ApiClient,
    startTime: Long,
    windowStart: Long,
    windowEnd: Long,
    dispatcherPool: kotlinx.coroutines.sync.Mutex,
    total: kotlin.jvm.internal.Ref.IntRef,
    timeout: Long,
    results: LinkedHashMap<Any, Any>,
    limiter: kotlin.jvm.internal.Ref.BooleanRef,
    maxAge: Long,
    retries: kotlin.jvm.internal.Ref.IntRef,
    syncJob: suspend (Any?, Any?) -> Any?,
    database: AppDatabase,
    context: Context,
    plan: SyncedEpgPlan,
    epgDao: EpgDao,
    forceRefresh: Boolean
) {
    private val counter: kotlin.jvm.internal.Ref.IntRef = counter
    private val channels: List<Triple<Any?, Any?, Any?>> = channels
    private val cancelled: AtomicBoolean = cancelled
    private val progress: kotlinx.coroutines.sync.Mutex = progress
    private val parentScope: CoroutineScope = parentScope
    private val epgSource: ApiClient = epgSource
    private val startTime: Long = startTime
    private val windowStart: Long = windowStart
    private val windowEnd: Long = windowEnd
    private val dispatcherPool: kotlinx.coroutines.sync.Mutex = dispatcherPool
    private val total: kotlin.jvm.internal.Ref.IntRef = total
    private val timeout: Long = timeout
    private val results: LinkedHashMap<Any, Any> = results
    private val limiter: kotlin.jvm.internal.Ref.BooleanRef = limiter
    private val maxAge: Long = maxAge
    private val retries: kotlin.jvm.internal.Ref.IntRef = retries
    private val syncJob: suspend (Any?, Any?) -> Any? = syncJob
    private val database: AppDatabase = database
    private val context: Context = context
    private val plan: SyncedEpgPlan = plan
    private val epgDao: EpgDao = epgDao
    private val forceRefresh: Boolean = forceRefresh

    /**
     * Returns once the last job is launched, not when the jobs finish. Whether anything waits for
     * them depends on the scope passed in. For a counter of 2 and five channels, it launches
     * indices 2, 3 and 4 and delays before 3 and before 4.
     */
    suspend fun run(scope: CoroutineScope) {
        val size = channels.size
        // Resumes at counter.element. When that is at or past size, nothing launches.
        var i = counter.element
        // The cancel flag is checked only between launches, so jobs already started keep running.
        while (i < size && !cancelled.get()) {
            // Throws CancellationException when the scope's job is cancelled, which ends the loop
            // before any further launch.
            scope.coroutineContext.ensureActive()
            // Compares against the live counter value on each pass, so the first launch is
            // immediate and later ones wait 50 ms. This loop never changes the counter.
            if (i > counter.element) {
                delay(50)
            }
            val job = channels[i]
            scope.launch(Dispatchers.IO) {
                EpgSyncJob2(progress, job, cancelled, parentScope, epgSource, startTime, windowStart, windowEnd, dispatcherPool, total, timeout, results, limiter, maxAge, retries, syncJob, database, context, plan, epgDao, forceRefresh).run()
            }
            i++
        }
    }
}
