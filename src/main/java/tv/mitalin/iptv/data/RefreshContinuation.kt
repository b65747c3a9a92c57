/*
 * Carries the locals and resume label of a suspended purgeExpiredEpg call on owner. On resume,
 * invokeSuspend re-enters that scheduler with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tv.mitalin.iptv.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.q_2

/** Suspension state of [PlaylistSyncScheduler.purgeExpiredEpg]. */
internal class RefreshContinuation(
    val owner: PlaylistSyncScheduler,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var attemptPlaylistId: PlaylistSyncScheduler? = null
    var result: List<*>? = null
    var cursor: q_2? = null
    var keys: Iterator<*>? = null
    var accepted: Long = 0L
    var started: Long = 0L
    var daysToFetch: Long = 0L
    var lastFailureReason: Any? = null
    var label: Int = 0
    /**
     * Stores the result in lastFailureReason and sets the top bit of label, keeping its low bits.
     * It then re-enters with zero arguments.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        lastFailureReason = result; label = label or Int.MIN_VALUE; return owner.purgeExpiredEpg(0L, 0L, 0L, this)
    }
}
