/*
 * Keeps, per account scope and profile, a JSON object in SharedPreferences mapping contentId to
 * its last updatedAtUnix and a deleted flag. buildSyncPayload turns local resume rows into an
 * outgoing array and adds tombstones for history entries with no local row. mergeRows folds
 * incoming rows into history, with the newer timestamp winning. Both run under one lock shared by
 * every instance and compare observedAtMillis with a per-key watermark from WatchRegistry before
 * recording the new one. The constructor fixes the storage key and may move history stored under
 * the bare profile name to it.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

internal class ResumeSyncStore(context: Context, profile: String) {
    private val prefs = context.getSharedPreferences("resume_sync_history", Context.MODE_PRIVATE)
    private val storageKey: String
    private val gson = Gson()

    init {
        val session = AccountSessionStore(context).readSession()
        // A blank or missing email gives "unattributed". Otherwise the trimmed, lowercased email
        // is hashed, so differently cased forms of one email share a scope.
        val scope = (session?.email ?: "").trim().lowercase().takeIf { it.isNotEmpty() }
            ?.let { SyncedEpgPlan.hashShort(it) } ?: "unattributed"
        // The profile length precedes the profile, e.g. profile "kids" gives
        // account:<scope>:4:kids.
        storageKey = "account:${scope}:${profile.length}:${profile}"
        IptvSettings.stampResumeOwner(context, session?.email ?: "")
        synchronized(syncLock) {
            // Migration runs only when _scopeOwner already equals a real scope, no scoped entry
            // exists yet and a bare-profile entry does. The entry is copied to the storage key and
            // an archive key and then removed, and check throws if the commit fails.
            if (prefs.getString("_scopeOwner", null) == scope && scope != "unattributed" &&
                !prefs.contains(storageKey) && prefs.contains(profile)
            ) check(prefs.edit().putString(storageKey, prefs.getString(profile, "{}")).putString("archive:${scope}:${profile}", prefs.getString(profile, "{}")).remove(profile).commit()) { "Could not preserve resume history ownership." }
        }
    }

    fun buildSyncPayload(
        rows: List<ResumePlaybackEntity>,
        authorisation: PlaybackOriginStore,
        observedAtMillis: Long
    ): JsonArray = synchronized(syncLock) {
        val history = loadHistory()
        // True when this observation is older than the stored watermark. Local rows are then not
        // bumped past tombstones, and no new tombstones are made.
        val replayedScope =
            observedAtMillis < WatchRegistry.getWatermark(storageKey).also { WatchRegistry.recordWatermark(storageKey, observedAtMillis) }
        val localIds = rows.associateBy { it.contentId }

        var snapshotChanged = false
        val payload = JsonArray().also { array ->
            rows.forEach { entity ->
                val item = gson.toJsonTree(entity).asJsonObject
                val currentRow = history.get(entity.contentId).takeIf { it?.isJsonObject == true }?.asJsonObject
                // A row deleted in history is pushed one second past its tombstone, e.g. row 100
                // and tombstone 150 send 151, so the deletion does not override it.
                if (!replayedScope && currentRow?.get("deleted")?.asBoolean == true) item.addProperty("updatedAtUnix", maxOf(entity.updatedAtUnix, currentRow["updatedAtUnix"].asLong + 1L))
                val type = (entity.addonType ?: entity.contentType ?: "movie")
                // With no addonId, a contentId of "addon_movie_42" and type "movie" gives the id
                // "42".
                val id = entity.addonId ?: entity.contentId.removePrefix("addon_${type}_")
                val origin = authorisation.getOrigin(entity.streamUrl) ?: authorisation.findContentOrigin(type, id)
                origin?.let { item.add("sourceOrigin", gson.toJsonTree(it)) }
                array.add(item)
            }
        }

        // Entries that are no longer present locally are sent as deletions
        history.entrySet().filterNot { localIds.containsKey(it.key) }.forEach { (contentId, value) ->
            var updatedAt: Long = if (value.isJsonObject) value.asJsonObject.get("updatedAtUnix").asLong else value.asLong

            val deleted = (if (value.isJsonObject) value.asJsonObject.get("deleted") else null)?.asBoolean == true
            // Existing tombstones are always resent. A live entry becomes one only if this
            // observation is not replayed and the entry is no later than the observation second:
            // at 200_500 ms, 150 becomes 200 and 200 becomes 201.
            if (deleted || (!replayedScope && updatedAt <= observedAtMillis / 1000)) {
                if (!deleted) updatedAt = maxOf(observedAtMillis / 1000, updatedAt + 1L)
                if (!deleted) {
                    history.add(contentId, JsonObject().also {
                        it.addProperty("updatedAtUnix", updatedAt)
                        it.addProperty("deleted", true)
                    })
                    snapshotChanged = true
                }
                payload.add(JsonObject().also {
                    it.addProperty("contentId", contentId)
                    it.addProperty("deleted", true)
                    it.addProperty("updatedAtUnix", updatedAt)
                })
            }
        }

        // New tombstones are committed before the payload is returned, and a failed write throws.
        if (snapshotChanged && !prefs.edit().putString(storageKey, history.toString()).commit())
            error("Could not preserve resume removals before sync.")

        return payload
    }

    fun mergeRows(rows: JsonArray, observedAtMillis: Long = WatchRegistry.nextSequence()): Unit = synchronized(syncLock) {
        // A whole batch older than the watermark is dropped.
        if (observedAtMillis < WatchRegistry.getWatermark(storageKey)) return
        WatchRegistry.recordWatermark(storageKey, observedAtMillis)
        val history = loadHistory()
        val before = history.toString()

        rows.forEach { item ->
            runCatching {
                val row = item.asJsonObject
                val existing = history.get(row["contentId"].asString)
                val existingUpdatedAt: Long = if (existing?.isJsonObject == true) {
                    existing.asJsonObject["updatedAtUnix"].asLong
                } else {
                    // With no history entry, any incoming timestamp wins.
                    existing?.asLong ?: Long.MIN_VALUE
                }

                val incomingUpdatedAt = row["updatedAtUnix"].asLong
                if (incomingUpdatedAt < existingUpdatedAt) return@forEach
                // On equal timestamps, a local tombstone beats a live incoming row. Any other tie
                // goes to the incoming row.
                if (incomingUpdatedAt == existingUpdatedAt && existing?.isJsonObject == true && existing.asJsonObject.get("deleted")?.asBoolean == true && row.get("deleted")?.asBoolean != true) return@forEach
                // Only the timestamp and the deleted flag are kept, not the playback fields.
                val state = JsonObject()
                state.addProperty("updatedAtUnix", incomingUpdatedAt)
                state.addProperty("deleted", row.get("deleted")?.asBoolean == true)
                history.add(row["contentId"].asString, state)
            }
        }

        // Written only when the JSON text changed.
        if (before != history.toString() && !prefs.edit().putString(storageKey, history.toString()).commit())
            error("Could not acknowledge resume history.")
    }

    /**
     * A missing or unparseable value reads as an empty history, which the next write replaces.
     */
    private fun loadHistory(): JsonObject =
        runCatching {
            JsonParser.parseString(
                prefs.getString(storageKey, "{}")
            ).asJsonObject
        }.getOrDefault(JsonObject())

    companion object {
        private val syncLock = Any()
    }
}
