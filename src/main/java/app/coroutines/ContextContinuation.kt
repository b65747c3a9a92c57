/*
 * Continuation that carries a coroutine context and caches its intercepted form. The one-argument
 * constructor copies the context from the completion. intercepted() asks the context's interceptor
 * to wrap this continuation once and then returns that same wrapper. releaseIntercepted() lets go
 * of the wrapper and stores CompletedContinuation, so later reads see a finished marker rather
 * than null.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

abstract class ContextContinuation(completion: Continuation<Any?>?, private val _context: CoroutineContext?) : AbstractContinuation(completion) {
    constructor(completion: Continuation<Any?>?) : this(
        completion,
        completion?.context
    )

    /**
     * Throws if no context was stored, for example when built through the one-argument constructor
     * with a null completion.
     */
    override val context: CoroutineContext
        get() = _context!!

    @Transient
    private var intercepted: Continuation<Any?>? = null

    fun intercepted(): Continuation<Any?> {
        val intercepted = intercepted
        // The cache is filled on the first call only, so every later call returns the same object.
        return if (intercepted == null) {
            val interceptor = context[ContinuationInterceptor]
            // the interceptor is treated as a dispatcher and wraps this continuation
            val newIntercepted: Continuation<Any?> =
                if (interceptor != null) o1.h_2(interceptor as j1.y_2, this) else this
            newIntercepted.also { this.intercepted = it }
        } else {
            intercepted
        }
    }

    override fun releaseIntercepted() {
        val intercepted = intercepted
        // Nothing is released when no wrapper was made, or when no interceptor was present and the
        // cached value is this continuation itself.
        if (intercepted != null && intercepted !== this) {
            context[ContinuationInterceptor]!!
            val dispatched = intercepted as o1.h_2
            // wait until the reusable continuation slot is no longer claimed
            while (o1.h_2.l.get(dispatched) === o1.a_2.d) {
            }
            (o1.h_2.l.get(dispatched) as? j1.k)?.r()
        }
        this.intercepted = CompletedContinuation
    }
}
