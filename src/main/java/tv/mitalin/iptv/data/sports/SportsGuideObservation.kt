/*
 * Starts the register callback on a background IO scope as soon as the object is built, and
 * awaitReady suspends until that call finishes. awaitReady fails once the observation is closed.
 * The first close waits for registration to end, ignoring any failure it raised, then calls
 * unregister, logs any failure, and cancels the scope.
 */
package tv.mitalin.iptv.data.sports

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/** Owns one guide observer and serialises its registration and cleanup boundary. */
class SportsGuideObservation(
    register: () -> Unit,
    private val unregister: () -> Unit,
) : Closeable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val closed = AtomicBoolean()
    private val registration = scope.async { register() }

    suspend fun awaitReady() {
        check(!closed.get()) { "Sports guide observation is closed" }
        registration.await()
    }

    override fun close() {
        // compareAndSet lets only the first close run the cleanup; later calls return immediately.
        if (!closed.compareAndSet(false, true)) return
        scope.launch {
            try {
                runCatching { registration.await() }
                runCatching { unregister() }
                    .onFailure { Log.w("SportsGuideObservation", "Observer cleanup failed", it) }
            } finally {
                scope.cancel()
            }
        }
    }
}
