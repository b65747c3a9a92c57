/*
 * Writes a value to one DebridStore setting chosen by mode: 0 is enabled, 1 is the preferred
 * provider, and any other mode is cached-only. Only the first two clear StreamPrefetchCache. A
 * value of the wrong type makes the cast throw.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.DebridStore
import tv.mitalin.iptv.addon.StreamPrefetchCache

class DebridStoreSetter(private val store: DebridStore, private val mode: Int) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (mode) {
            0 -> {
                val enabled = value as Boolean
                store.enabled = enabled
                StreamPrefetchCache.clear()
            }
            1 -> {
                store.preferredProvider = value as String
                StreamPrefetchCache.clear()
            }
            else -> store.cachedOnly = value as Boolean
        }
    }
}
