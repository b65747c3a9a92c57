/*
 * Holds the locals and resume label of a suspended parseGuide call. On resume, invokeSuspend
 * stores the result and re-enters parseGuide with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tv.mitalin.iptv.data

import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.q_2

/** Suspension state of [parseGuide]. */
internal class PlaylistSyncContinuation2(continuation: Continuation<Any?>?) : ContinuationImpl(continuation) {
    var counterA: Any? = null
    var stateA: Any? = null
    var counterB: Any? = null
    var stateB: Serializable? = null
    var keyA: Serializable? = null
    var retryAt: Serializable? = null
    var cursor: q_2? = null
    var stateC: q_2? = null
    var oldest: ArrayList<*>? = null
    var live: Int = 0
    var result: Any? = null
    /**
     * Resume label. invokeSuspend sets its top bit before re-entering and leaves the low bits as
     * they were.
     */
    var state: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result; state = state or Int.MIN_VALUE; return parseGuide(null, null, 0L, 0L, null, null, null, this)
    }
}
