/*
 * Keeps custom channel names in a private SharedPreferences file, one string per key formed from a
 * provider id and a stream id. Every write path takes one shared lock, reads the current value,
 * and creates a single editor only when something actually differs, so a call that changes nothing
 * writes nothing. replaceNames syncs a provider's full name set, applyChanges applies a partial
 * diff (and backs setName and removeName), and removeEntriesFor clears a provider, while getName
 * reads without the lock.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences

class ChannelNameStore(context: Context) {

    internal companion object {
        /**
         * Lives in the companion object, so one lock is shared by every ChannelNameStore instance
         * and the read-compare-write sequences never interleave across instances.
         */
        private val lock = Any()

        /**
         * Provider 7 and stream 42 give "7-42"; the "$providerId-" prefix used below keeps
         * provider 7 from matching "17-42".
         */
        internal fun buildKey(providerId: Long, streamId: Int): String = "$providerId-$streamId"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("channel_names", Context.MODE_PRIVATE)

    /**
     * Stream ids in persistedPreferenceStreamIds are never removed or overwritten here. A null
     * name in the map goes to putString, which Android treats as removal.
     */
    fun replaceNames(
        providerId: Long,
        namesByStreamId: HashMap<Int, String?>,
        persistedPreferenceStreamIds: Set<Int>
    ) {
        val prefix = "$providerId-"
        synchronized(lock) {
            var editor: SharedPreferences.Editor? = null
            prefs.all.keys
                .filter { it.startsWith(prefix) }
                .forEach { key ->
                    val streamId = key.substringAfter(prefix).toIntOrNull()
                    if (streamId != null &&
                        streamId !in persistedPreferenceStreamIds &&
                        !namesByStreamId.containsKey(streamId)
                    ) {
                        if (editor == null) editor = prefs.edit()
                        editor!!.remove(key)
                    }
                }
            namesByStreamId.forEach { (streamId, customName) ->
                if (streamId !in persistedPreferenceStreamIds) {
                    val key = buildKey(providerId, streamId)
                    // An unchanged value is skipped, and so is a null name for a key that is
                    // already absent (null == null).
                    if (prefs.getString(key, null) != customName) {
                        if (editor == null) editor = prefs.edit()
                        editor!!.putString(key, customName)
                    }
                }
            }
            // The editor stays null when no key was touched, so apply is skipped entirely.
            editor?.apply()
        }
    }

    fun applyChanges(providerId: Long, changes: Map<Int, String?>) {
        synchronized(lock) {
            var editor: SharedPreferences.Editor? = null
            changes.forEach { (streamId, customName) ->
                val key = buildKey(providerId, streamId)
                // Example: removing a name that was never set reads null, equals the null request,
                // and causes no write.
                if (prefs.getString(key, null) == customName) return@forEach
                if (editor == null) editor = prefs.edit()
                if (customName == null) {
                    editor!!.remove(key)
                } else {
                    editor!!.putString(key, customName)
                }
            }
            editor?.apply()
        }
    }

    /**
     * No lock here, so a read can land between two writers but never sees a half-applied editor.
     */
    fun getName(providerId: Long, streamId: Int, fallback: String): String =
        prefs.getString(buildKey(providerId, streamId), null) ?: fallback

    fun setName(providerId: Long, streamId: Int, name: String) {
        applyChanges(providerId, mapOf(streamId to name))
    }

    fun removeName(providerId: Long, streamId: Int) {
        applyChanges(providerId, mapOf(streamId to null))
    }

    /**
     * Removes every key with this provider's prefix, including non-numeric suffixes and persisted
     * ids that replaceNames keeps.
     */
    fun removeEntriesFor(providerId: Long) {
        val prefix = "$providerId-"
        synchronized(lock) {
            var editor: SharedPreferences.Editor? = null
            prefs.all.keys
                .filter { it.startsWith(prefix) }
                .forEach { key ->
                    if (editor == null) editor = prefs.edit()
                    editor!!.remove(key)
                }
            editor?.apply()
        }
    }
}
