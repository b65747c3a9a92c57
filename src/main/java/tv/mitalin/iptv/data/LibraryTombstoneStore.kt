/*
 * Stores library removal-state events in SharedPreferences for each owner and profile, keyed by
 * content id, for a later sync. The constructor derives the owner and key prefix from the
 * signed-in email and migrates a legacy deleted-id set once. recordEvent writes events,
 * collectEvents reads them all back, and acknowledge clears the pending flag only on events
 * unchanged since they were captured. Every mutation holds the companion lock.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.util.Locale
import java.util.UUID
import kotlin.math.max

class LibraryTombstoneStore(
    context: Context,
    val profile: String,
) {
    val prefs: SharedPreferences
    val owner: String
    val keyPrefix: String
    val gson: Gson

    init {
        val email = AccountSessionStore(context).readSession()?.email ?: ""
        prefs = context.applicationContext.getSharedPreferences("mitalin_library_tombstones", Context.MODE_PRIVATE)
        val normalizedEmail = email.trim().lowercase(Locale.ROOT).ifEmpty { null }
        owner = if (normalizedEmail != null) SyncedEpgPlan.ownerKey(normalizedEmail) else "unattributed"
        // The profile length keeps prefixes distinct when a profile contains a colon. Profile "a"
        // with id "b:x" gives "event:o:1:a:b:x", while profile "a:b" with id "x" gives
        // "event:o:3:a:b:x".
        keyPrefix = "event:$owner:${profile.length}:$profile:"
        gson = Gson()
        IptvSettings.stampLegacyOwner(context, email)
        // Turns this owner's legacy deletion set into pending removal events and archives it.
        synchronized(lock) {
            // Migration runs only for a signed-in owner that matches the stored legacy_owner mark.
            // Once the legacy set is removed, later constructions find it empty and skip.
            if (owner == "unattributed" || prefs.getString("legacy_owner", null) != owner) return@synchronized
            val legacy = (prefs.getStringSet("deleted_$profile", emptySet()) ?: emptySet()).toSet()
            if (legacy.isEmpty()) return@synchronized
            val editor = prefs.edit()
            legacy.forEach { id ->
                if (getEvent(id) == null) {
                    editor.putString(keyPrefix + id, gson.toJson(LibraryMutationStore.Event(id, UUID.randomUUID().toString(), System.currentTimeMillis(), true)))
                }
            }
            // Archiving the set and removing it happen in one commit. If that commit fails,
            // nothing is written and the legacy set stays for the next attempt.
            if (!editor.putStringSet("legacy_archive:$owner:$profile", legacy).remove("deleted_$profile").commit()) {
                throw IllegalStateException("Could not preserve pending library removals.")
            }
        }
    }

    fun getEvent(id: String): LibraryMutationStore.Event? {
        // A missing key or malformed JSON yields null, not an exception.
        return runCatching { gson.fromJson(prefs.getString(keyPrefix + id, null), LibraryMutationStore.Event::class.java) }.getOrNull()
    }

    fun recordEvent(requestedAtMillis: Long, contentId: String, removed: Boolean) {
        synchronized(lock) {
        // Blank ids are ignored, so no event is stored under the bare prefix.
        if(contentId.isBlank()) return@synchronized
            val identity = UUID.randomUUID().toString()
            // Keeps the event clock moving forward past the stored event.
            val previousClock = getEvent(contentId)?.atMillis ?: 0L
            // For example, a stored event at 1000 and a request at 900 give 1001, so a newer event
            // never sorts earlier.
            val event = LibraryMutationStore.Event(contentId, identity, max(requestedAtMillis, previousClock + 1L), removed)
            // Writes asynchronously with apply, unlike the other methods, which commit and throw
            // on failure.
            prefs.edit()
                .putString(keyPrefix + contentId, gson.toJson(event))
                .apply()
        }
    }

    fun collectEvents(checkpoint: Boolean): LinkedHashMap<String, LibraryMutationStore.Event> {
        return synchronized(lock) {
            // With checkpoint, a flush time is committed first, and failure aborts collection with
            // an exception.
            if (checkpoint && !prefs.edit().putLong("flush:$owner", System.currentTimeMillis()).commit()) {
                throw IllegalStateException("Could not preserve library events before sync.")
            }
            // Skips other owners, other profiles and entries that fail to parse. If two entries
            // share a contentId, the later one in iteration order wins.
            prefs.all
            .filterKeys { it.startsWith(keyPrefix) }
            .values
            .mapNotNull { runCatching { gson.fromJson(it as String, LibraryMutationStore.Event::class.java) }.getOrNull() }
            .associateByTo(LinkedHashMap<String, LibraryMutationStore.Event>()) { it.contentId }
        }
    }

    fun acknowledge(captured: Map<String, LibraryMutationStore.Event>) {
        synchronized(lock) {
            val editor = prefs.edit()
            captured.forEach { (id, event) ->
                if (event.pending && getEvent(id)?.identity == event.identity) {
                    editor.putString(keyPrefix + id, gson.toJson(event.copy(pending = false)))
                }
            }
            if (!editor.commit()) throw IllegalStateException("Could not acknowledge library events.")
        }
    }

    companion object {
        /**
         * Shared by all instances, so stores for any owner or profile serialize against each
         * other.
         */
        val lock = Any()

        fun snapshotEvents(store: LibraryTombstoneStore): LinkedHashMap<String, LibraryMutationStore.Event> {
            // Reads without writing a flush checkpoint.
            return store.collectEvents(checkpoint = false)
        }
    }
}
