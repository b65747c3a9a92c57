package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local retention of account-backed playlist edits (channel renames and guide
 * assignments) in SharedPreferences.
 *
 * Rows:
 *  - are merged per (playlistId, streamId), so a later edit only replaces the
 *    parts (rename or guide) it actually carries; and
 *  - are committed synchronously so pending edits survive process death.
 *
 * Rows are namespaced by a hash of the trimmed, lower-cased account email so
 * one account's edits are never mixed into another's.
 */
class ChannelEditStore(internal val context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun playlistKey(): String {
        // The email is trimmed and lower-cased so differently cased sign-ins share one namespace.
        // It is re-read on every call, so a new sign-in switches namespace at once.
        val email = AccountSessionStore(context).readSession()?.email.orEmpty().trim().lowercase()
        return SyncedEpgPlan.hashShort(email)
    }

    /**
     * The lock lives in the companion, so every instance shares it and read-merge-write cycles
     * never interleave.
     */
    fun renamedStreamIds(playlistId: Long): Set<Int> = synchronized(storeLock) {
        loadEdits(playlistKey()).filter { it.playlistId == playlistId && it.rename }.map { it.streamId }.toSet()
    }

    /** The guide id a guide edit maps the channel to, else its own [tvgId]. */
    fun resolveTvgId(playlistId: Long, streamId: Int, tvgId: String?): String? = synchronized(storeLock) {
        loadEdits(playlistKey()).lastOrNull { it.playlistId == playlistId && it.streamId == streamId && it.guide }
    }?.tvgId ?: tvgId

    /** Merge a set of edits into the local store, keyed by (playlistId, streamId). */
    fun mergeEdits(edits: List<ChannelOrganiserEdits.Edit>) {
        synchronized(storeLock) {
            if (edits.isEmpty()) return
            // OFF means we must not mix web-sourced edits into the local store.
            val appPrefs = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
            // The setting counts as on when it was never written. Returning here leaves stored
            // rows untouched.
            if (!appPrefs.getBoolean("account_web_sync_enabled", true)) return
            val key = playlistKey()
            val existing = loadEdits(key)
            // If stored rows repeat a pair, associateBy keeps the last one.
            val map = existing.associateBy { it.playlistId to it.streamId }.toMutableMap()
            for (edit in edits) {
                val current = map[edit.playlistId to edit.streamId]
                // Each part keeps the stored value unless this edit carries it. For example, a
                // stored rename to "A" plus an incoming guide-only edit gives rename=true, name
                // "A", and the incoming tvgId, sourceId and offset. Fields outside these parts,
                // such as uuid, come from the incoming edit.
                map[edit.playlistId to edit.streamId] = edit.copy(
                    rename = edit.rename || current?.rename == true,
                    name = if (edit.rename) edit.name else current?.name,
                    resetName = if (edit.rename) edit.resetName else current?.resetName == true,
                    guide = edit.guide || current?.guide == true,
                    tvgId = if (edit.guide) edit.tvgId else current?.tvgId,
                    sourceId = if (edit.guide) edit.sourceId else current?.sourceId,
                    offset = if (edit.guide) edit.offset else current?.offset ?: 0
                )
            }
            writeEdits(key, map.values.toList())
        }
    }

    /** Replace stored source ids through [remap]; each remapped edit gets a fresh uuid. */
    fun remapSourceIds(remap: Map<String?, String>) {
        synchronized(storeLock) {
            if (remap.isEmpty()) return
            val key = playlistKey()
            val existing = loadEdits(key)
            val remapped = existing.map { edit ->
                val localId = remap[edit.sourceId]
                // A null sourceId can be remapped, since the map key is nullable. Unmatched edits
                // stay as they are.
                if (localId == null) edit
                else edit.copy(
                    sourceId = localId,
                    version = UUID.randomUUID().toString()
                )
            }
            // Data-class equality skips the blocking commit when no source id matched.
            if (remapped != existing) writeEdits(key, remapped)
        }
    }

    /** Read the full edit list for one namespace. */
    internal fun loadEdits(key: String): List<ChannelOrganiserEdits.Edit> {
        val json = prefs.getString(key, null) ?: return emptyList()
        // Malformed stored JSON throws here rather than reading as empty.
        return gson.fromJson(json, Array<ChannelOrganiserEdits.Edit>::class.java).toList()
    }

    internal fun writeEdits(key: String, edits: List<ChannelOrganiserEdits.Edit>) {
        // An empty list removes the key instead of storing an empty array. commit() blocks until
        // the write finishes, and check throws IllegalStateException when it fails.
        val result = if (edits.isEmpty()) prefs.edit().remove(key).commit()
        else prefs.edit().putString(key, gson.toJson(edits)).commit()
        check(result) { "Could not retain pending account edits." }
    }

    /** Runs the edit sync for this store on the IO dispatcher. */
    suspend fun syncEdits(serverUrl: String) =
        AccountApiClient(context.applicationContext).let { apiClient ->
            withContext(Dispatchers.IO) {
                ChannelEditSyncJob(
                    repository = this@ChannelEditStore,
                    sessionToken = serverUrl,
                    accountWebClient = apiClient
                ).sync()
            }
        }

    companion object {
        /**
         * Renaming this file name orphans every stored edit.
         */
        private const val PREFS_NAME = "channel_organiser_edits"
        internal val storeLock = Any()
    }
}
