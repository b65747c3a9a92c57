/*
 * Pairs a coroutine Mutex with a mutable user count and an insertion-ordered map of waiters.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.sync.Mutex

data class KeyedMutexEntry(
    val mutex: Mutex = Mutex(),
    var users: Int = 0,
    val waiters: MutableMap<Any, Any> = linkedMapOf(),
) {
    override fun toString(): String = "Entry(mutex=$mutex, users=$users, waiters=$waiters)"
}
