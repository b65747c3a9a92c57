/*
 * Keeps one account's sync state in a private SharedPreferences file: encrypted JSON baselines per
 * field, playlist names keyed by id, per-profile playlist additions and group catalogue sync
 * flags. Each kind of entry has its own key prefix, and the playlist id sits at the end of
 * playlist, catalogue and profile keys. That layout lets removePlaylist clear a playlist's name,
 * its catalogue flag and its profile additions in one commit. Baseline and catalogue writes use
 * commit and throw when the write fails.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.util.Locale

class AccountSyncStore(
    context: Context,
    accountEmail: String,
) {
    /**
     * The file name comes from the trimmed, lower-cased email passed through SyncedEpgPlan.accountKey, so
     * emails differing only in case or surrounding spaces share one store.
     */
    private val prefs = context.getSharedPreferences(
        "account_sync_${SyncedEpgPlan.accountKey(accountEmail.trim().lowercase(Locale.ROOT))}",
        Context.MODE_PRIVATE,
    )
    private val cipher = AccountTokenCipher

    /**
     * With no stored session the email falls back to an empty string, so the store is still opened
     * under a key.
     */
    constructor(context: Context) : this(context, AccountSessionStore(context).readSession()?.email.orEmpty())

    /**
     * Stored text is decrypted with AccountTokenCipher and parsed as a JSON array; an unsaved
     * field gives null.
     */
    fun getBaseline(field: String): JsonArray? {
        return prefs.getString("baseline_$field", null)
            ?.let { JsonParser.parseString(cipher.decrypt(it)).asJsonArray }
    }

    fun getProfileAdditionIds(profileName: String): Set<Long> {
        if (profileName.isBlank()) return emptySet()
        // Profile names go through SyncedEpgPlan.accountKey, and the playlist id is the key's suffix.
        // Suffixes that are not numbers are dropped.
        val prefix = "profile_add_${SyncedEpgPlan.accountKey(profileName)}_"
        return prefs.all.keys
            .filter { it.startsWith(prefix) }
            .mapNotNull { it.removePrefix(prefix).toLongOrNull() }
            .toSet()
    }

    /**
     * Maps the numeric id in each "playlist_<id>" key to its saved name; keys whose suffix is not
     * a number are skipped, and values are read as strings.
     */
    val playlistIds: Map<Long, String>
        get() = prefs.all
            .filterKeys { it.startsWith("playlist_") }
            .mapNotNull { (key, value) -> key.removePrefix("playlist_").toLongOrNull()?.let { it to value as String } }
            .toMap()

    fun saveBaseline(field: String, value: JsonArray) {
        // Gson compares arrays by content, so an unchanged baseline skips both encryption and the
        // disk write.
        if (getBaseline(field) == value) return
        // commit writes at once and reports success, so a failed write surfaces as an exception
        // instead of passing silently.
        if (
            !prefs.edit()
                .putString("baseline_$field", cipher.encrypt(value.toString()))
                .commit()
        ) {
            throw IllegalStateException("Could not save account sync state.")
        }
    }

    fun savePlaylist(name: String, playlistId: Long) {
        // The name is keyed by the id, so saving the same id again replaces the earlier name.
        prefs.edit().putString("playlist_$playlistId", name).commit()
    }

    fun removePlaylist(playlistId: Long) {
        val suffix = "_$playlistId"
        prefs.edit()
            .remove("playlist_$playlistId")
            .remove(groupCatalogueStateKey(playlistId))
            .apply {
                // Matching keys are queued in the same editor, so the name, the catalogue flag and
                // the profile additions go in a single commit.
                prefs.all.keys
                    .filter { it.startsWith("profile_add_") && it.endsWith(suffix) }
                    .forEach { remove(it) }
            }
            .commit()
    }

    fun removeProfileAddition(profileName: String, playlistId: Long) {
        if (profileName.isBlank()) return
        prefs.edit()
            .remove("profile_add_${SyncedEpgPlan.accountKey(profileName)}_$playlistId")
            .commit()
    }

    fun setGroupCatalogueSynced(playlistId: Long, synced: Boolean) {
        val key = groupCatalogueStateKey(playlistId)
        // Only true is ever stored; false removes the key, so the absent key and getBoolean's
        // default both read as unsynced, and a value that has not changed skips the write.
        if (prefs.getBoolean(key, false) == synced) return
        if (
            !prefs.edit()
                .apply {
                    if (synced) putBoolean(key, true) else remove(key)
                }
                .commit()
        ) {
            throw IllegalStateException("Could not save group catalogue sync state.")
        }
    }

    private fun groupCatalogueStateKey(playlistId: Long): String = "group_catalogue_$playlistId"
}
