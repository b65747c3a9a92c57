/*
 * Lets concurrent callers share one load per version string. The mutex guards the single pending
 * load, and a finished result is reused while the version stays the same. If the version changes
 * during a wait, another load starts.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SportsSharedPreparation<T>(
    private val scope: CoroutineScope,
    private val version: () -> String,
    private val load: suspend () -> T
) {
    private val mutex = Mutex()
    private var pending: Pair<String, Deferred<T>>? = null

    suspend fun get(): T {
        var key = version()
        while (true) {
            val job = mutex.withLock {
                // A load that failed or was cancelled reports isCancelled and is started again.
                pending?.takeIf { it.first == key && !it.second.isCancelled }?.second
                    ?: scope.async { load() }.also { pending = key to it }
            }
            val result = job.await()
            // Load again when the version changed while waiting
            if (version() == key) return result
            key = version()
        }
    }
}
