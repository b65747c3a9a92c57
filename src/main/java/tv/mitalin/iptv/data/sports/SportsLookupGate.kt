/*
 * Serializes lookups behind one lease guarded by a shared monitor. Waiters loop, taking the lease
 * when it is free and, if background, only when no foreground caller waits. Otherwise they suspend
 * until a lease close or an abandoned foreground wait completes changed.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * Lets one lookup run at a time. Foreground requests go ahead of background ones and cancel a
 * running background lookup.
 */
class SportsLookupGate {
    private val monitor = Any()
    private var active: Lease? = null
    private var foregroundWaiters = 0
    private var changed: CompletableJob = Job()

    private fun signal() {
        // Completing the old job and then replacing it wakes every caller joined on it, so each
        // one rechecks the lease.
        changed.complete()
        changed = Job()
    }

    suspend fun acquire(background: Boolean): AutoCloseable {
        val caller = coroutineContext
        var waiting = !background
        if (!background) {
            synchronized(monitor) {
                // Counted first so background callers hold back at once, and the job of a
                // background lease holder is cancelled.
                foregroundWaiters++
                active?.takeIf { it.background }?.job?.cancel()
            }
        }
        try {
            while (true) {
                caller.ensureActive()
                val condition = synchronized(monitor) {
                    if (active == null && (!background || foregroundWaiters == 0)) {
                        val lease = Lease(background, caller[Job])
                        active = lease
                        if (waiting) {
                            foregroundWaiters--
                            waiting = false
                        }
                        return lease
                    }
                    changed
                }
                condition.join()
            }
        } finally {
            // A foreground caller leaving without a lease, such as on cancellation, is uncounted
            // and signals so held-back background callers can proceed.
            if (waiting) {
                synchronized(monitor) {
                    foregroundWaiters--
                    signal()
                }
            }
        }
    }

    inner class Lease(
        val background: Boolean,
        val job: Job?,
    ) : AutoCloseable {
        override fun close() = synchronized(monitor) {
            // Stale or repeated closes are ignored, so a newer lease stays held.
            if (active !== this) return@synchronized
            active = null
            signal()
        }
    }
}
