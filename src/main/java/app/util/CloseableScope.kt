/*
 * A coroutine scope that close() cancels: it cancels the context's Job, if there is one, so jobs
 * launched in it stop.
 */
package app.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

class CloseableScope(override val coroutineContext: CoroutineContext) : AutoCloseable, CoroutineScope {
    override fun close() {
        coroutineContext.cancel(null)
    }
}
