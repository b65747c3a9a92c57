/*
 * Wraps a coroutine context as a no-argument callback that throws CancellationException once that
 * context's job is cancelled, whatever kind it is given.
 */
package app.organiser

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.ensureActive

class CancellationCheck(
    private val kind: Int,
    private val continuation: CoroutineContext
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (kind) {
            0, 1, 2, 3, 4 -> continuation.ensureActive()
            else -> continuation.ensureActive()
        }
    }
}
