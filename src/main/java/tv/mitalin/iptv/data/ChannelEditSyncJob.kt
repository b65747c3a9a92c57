/*
 * Uploads the queued channel rename and guide edits for the current playlist key to the account
 * config, one local playlist at a time and at most 100 edits per request. sync takes a snapshot of
 * the queue under ChannelEditStore.storeLock and drops edits whose playlist is gone. It resolves
 * each remaining edit to an account channel object, built from the local channel cache when the
 * server returns null for it. It then PATCHes channels and EPG assignments against the account's
 * updatedAt revision. After each chunk is saved, its edits leave the stored queue, so an exception
 * in a later chunk keeps only unsent edits queued.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase

/**
 * Writes local channel organiser edits to the account web catalogue.
 */
internal class ChannelEditSyncJob(
    private val repository: ChannelEditStore,
    private val sessionToken: String,
    private val accountWebClient: AccountApiClient,
) {
    /**
     * Returns false only when the queue is empty or syncing is switched off, and true once every
     * group is handled, even if every edit was dropped for a missing playlist; each other failure
     * is an IllegalStateException from error or check.
     */
    suspend fun sync(): Boolean {
        // Captured once and compared again before each chunk, so a playlist key switch mid-sync
        // stops the upload rather than sending edits to the wrong account.
        val localKey = repository.playlistKey()
        // The queue is read under ChannelEditStore.storeLock as a snapshot. Every later write re-reads it
        // under the same lock, so edits queued while the upload runs are not lost.
        val edits = synchronized(ChannelEditStore.storeLock) { repository.loadEdits(localKey) }
        // An empty queue returns before any preference, database or network access.
        if (edits.isEmpty()) return false
        val context = repository.context
        // The preference defaults to true, so sync runs unless it was explicitly turned off.
        if (!context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .getBoolean("account_web_sync_enabled", true)
        ) {
            return false
        }

        val localPlaylists = AppDatabase.getInstance(context).playlistDao()
            .getAllOrdered()
            .associateBy { it.id }
        // Each playlist is handled on its own; an exception in one group stops every later group,
        // whose edits stay queued.
        edits.groupBy { it.playlistId }.forEach { (playlistId, playlistEdits) ->
            val playlist = localPlaylists[playlistId]
            if (playlist == null) {
                // Re-reads the queue and subtracts the edits by equality, so entries queued
                // meanwhile that differ from these survive the write.
                synchronized(ChannelEditStore.storeLock) {
                    val current = repository.loadEdits(localKey)
                    repository.writeEdits(localKey, current - playlistEdits.toSet())
                }
                return@forEach
            }

            val isStalker = playlist.type == 3
            // The local playlist id must map to an account playlist id; if it does not, the whole
            // sync aborts here.
            val accountPlaylistId = AccountSyncStore(context).playlistIds[playlistId]
                ?: error("This playlist has not synced to your account yet.")
            // Example: 250 edits give chunks of 100, 100 and 50, each with its own resolve call,
            // config fetch and patch.
            playlistEdits.chunked(100).forEach { chunk ->
                check(
                    repository.playlistKey() == localKey &&
                        AuthTokenUtils.isTokenValid(context, sessionToken),
                ) { "Account changed during sync." }

                // One object per edit in chunk order, so the response can be matched back to edits
                // by index.
                val missingFallback = JsonArray()
                chunk.forEach { edit ->
                    missingFallback.add(JsonObject().apply {
                        addProperty("streamId", edit.streamId.toString())
                        // Only Stalker playlists (type 3) send a stream key. Other types match on
                        // streamId alone.
                        if (isStalker) edit.streamKey?.let { addProperty("streamKey", it) }
                    })
                }
                // The fallback below assumes one element per request entry in the same order, with
                // JSON null where no account channel matched.
                val matchedChannels = accountWebClient.resolveChannels(
                    sessionToken,
                    accountPlaylistId,
                    missingFallback,
                )
                // Fetched per chunk, so updatedAt and epgAssignments are read again after earlier
                // chunks' patches.
                val account = withContext(Dispatchers.IO) {
                    accountWebClient.sendRequest("/api/config", sessionToken)
                } ?: error("Could not load account settings.")
                // Browser mode only changes which error message is thrown when a local match
                // fails.
                val accountIsBrowserMode = account.getAsJsonArray("playlists")?.any { item ->
                    val sourcePlaylist = item.asJsonObject
                    sourcePlaylist.get("id")?.asString == accountPlaylistId &&
                        sourcePlaylist.get("catalogueMode")?.asString == "browser"
                } == true
                // Example: 3 edits and a response [obj, null, obj] rebuild only index 1; a
                // 2-element response skips this branch and fails the size check below.
                val resolvedChannels = if (
                    matchedChannels.size() == chunk.size && matchedChannels.any { it.isJsonNull }
                ) {
                    // Loaded only when at least one entry needs rebuilding, once per chunk; the
                    // call may fetch the catalogue.
                    val catalogue = ChannelCache(context).getChannelsOrFetch(playlist)
                    matchedChannels.mapIndexed { index, element ->
                        if (!element.isJsonNull) {
                            element
                        } else {
                            val edit = chunk[index]
                            val streamKey = if (isStalker) edit.streamKey else null
                            // Matches streamId and, for Stalker playlists, the key taken from
                            // streamUrl; zero or several matches both throw.
                            val ambiguousPlatformRows = catalogue.filter { channel ->
                                channel.streamId == edit.streamId &&
                                    (streamKey == null || stalkerStreamKey(channel.streamUrl) == streamKey)
                            }
                            val local = ambiguousPlatformRows.singleOrNull()
                                ?: error(
                                    if (accountIsBrowserMode) {
                                        "An edited channel no longer exists in the local catalogue."
                                    } else {
                                        "Some edited channels are missing from the web catalogue. " +
                                            "Refresh the playlist on the website, then sync again."
                                    },
                                )
                            // First account group in the same account playlist whose sourceId, or
                            // else name, equals the local category id; with no match groupIds
                            // stays empty.
                            val group = account.getAsJsonArray("groups")?.firstOrNull { groupElement ->
                                val group = groupElement.asJsonObject
                                group.get("playlistId")?.asString == accountPlaylistId &&
                                    (
                                        group.get("sourceId")?.takeUnless { it.isJsonNull }?.asString == local.categoryId ||
                                            group.get("name")?.asString == local.categoryId
                                        )
                            }
                            // Example: stream key "abc" in account playlist "p1" gives id
                            // "p1-c-u-abc"; without a key, streamId 42 gives "p1-c-42".
                            val identity = streamKey?.let { "u-$it" } ?: edit.streamId.toString()
                            JsonObject().apply {
                                addProperty("id", "$accountPlaylistId-c-$identity")
                                addProperty("playlistId", accountPlaylistId)
                                addProperty("name", local.name)
                                addProperty("streamId", edit.streamId.toString())
                                // Blank or null logo URLs are left out of the object.
                                local.logoUrl?.takeIf(String::isNotBlank)?.let { addProperty("logoUrl", it) }
                                addProperty("tvgId", local.tvgId)
                                addProperty("position", local.num)
                                streamKey?.let { addProperty("streamKey", it) }
                                val groups = JsonArray()
                                group?.asJsonObject?.get("id")?.let { groups.add(it) }
                                add("groupIds", groups)
                            }
                        }
                    }
                } else {
                    matchedChannels.map { element -> element }
                }
                // Rejects a response of the wrong length or any entry that is still null.
                if (
                    resolvedChannels.size != chunk.size ||
                    resolvedChannels.any { it.isJsonNull }
                ) {
                    error(
                        "Some edited channels are missing from the web catalogue. " +
                            "Refresh the playlist on the website, then sync again.",
                    )
                }

                // Missing or JSON-null updatedAt throws before anything is written.
                val baseVersion = account.get("updatedAt")?.takeUnless { it.isJsonNull }?.asString
                    ?: error("The account revision is missing.")
                // Deep copy, so rewriting assignments below never changes the fetched account
                // object.
                val mergedAssignments = account.getAsJsonArray("epgAssignments")?.deepCopy() ?: JsonArray()
                val updates = JsonArray()
                val fields = JsonObject()
                val clearFields = JsonObject()
                for (index in chunk.indices) {
                    // Copies the resolved object and drops nameEdited; the server-side name flags
                    // come from fields and clearFields instead.
                    val update = resolvedChannels[index].asJsonObject.deepCopy()
                    update.remove("nameEdited")
                    val channelId = update.get("id").asString
                    val edit = chunk[index]
                    if (edit.rename) {
                        // A rename with a null name keeps the channel's current name.
                        update.addProperty("name", edit.name ?: update.get("name").asString)
                    }
                    // Every channel gets an entry: ["name"] for a set rename, [] for guide-only
                    // edits or a reset, which also adds ["name"] to clearFields.
                    fields.add(
                        channelId,
                        JsonArray().apply {
                            if (edit.rename && !edit.resetName) add("name")
                        },
                    )
                    if (edit.rename && edit.resetName) {
                        clearFields.add(
                            channelId,
                            JsonArray().apply { add("name") },
                        )
                    }
                    updates.add(update)
                    // Any existing assignment for this channel in this account playlist is dropped
                    // first; a guide edit without both sourceId and tvgId therefore just clears
                    // it.
                    if (edit.guide) {
                        val retained = mergedAssignments.filterNot { assignmentElement ->
                            val assignment = assignmentElement.asJsonObject
                            assignment.get("playlistId")?.asString == accountPlaylistId &&
                                assignment.get("channelId")?.takeUnless { it.isJsonNull }?.asString == channelId
                        }
                        // Empties the array in place from the end and refills it with the kept
                        // items, so the same JsonArray instance carries the result.
                        while (mergedAssignments.size() > 0) {
                            mergedAssignments.remove(mergedAssignments.size() - 1)
                        }
                        retained.forEach(mergedAssignments::add)
                        if (edit.sourceId != null && edit.tvgId != null) {
                            // The chosen guide source must still exist in the account's
                            // epgSources, or the chunk fails before upload.
                            val validSource = account.getAsJsonArray("epgSources").any { sourceElement ->
                                sourceElement.asJsonObject.get("id").asString == edit.sourceId
                            }
                            check(validSource) {
                                "The selected guide source is no longer in your account."
                            }
                            mergedAssignments.add(
                                JsonObject().apply {
                                    addProperty("playlistId", accountPlaylistId)
                                    addProperty("channelId", channelId)
                                    addProperty("epgSourceId", edit.sourceId)
                                    addProperty("tvgId", edit.tvgId)
                                    addProperty("offset", edit.offset)
                                },
                            )
                        }
                    }
                }

                // No channels are removed by this job, so removed is always empty.
                val channelsPatch = JsonObject().apply {
                    add("updates", updates)
                    add("removed", JsonArray())
                    add("fields", fields)
                    if (clearFields.size() > 0) add("clearFields", clearFields)
                }
                // When true, the channels patch goes first and must succeed before the assignments
                // patch is sent.
                val renamedAndAssigned = chunk.any(ChannelOrganiserEdits.Edit::rename) &&
                    chunk.any(ChannelOrganiserEdits.Edit::guide)
                if (renamedAndAssigned) {
                    // Renames and guide assignments are uploaded as two separate patches.
                    val channelPatchSaved = withContext(Dispatchers.IO) {
                        patchConfig(
                            JsonObject().apply { add("channels", channelsPatch) },
                            accountWebClient,
                            sessionToken,
                            baseVersion,
                        )
                    }
                    check(channelPatchSaved) {
                        "Could not upload channel edits. They remain saved on this device."
                    }
                    // The assignments patch takes accountWebClient.currentUserId as its base
                    // argument; if it is null this throws after the channels patch was saved, and
                    // the chunk stays queued.
                    val assignmentBase = accountWebClient.currentUserId
                        ?: error("The account revision is missing.")
                    val assignmentPatchSaved = withContext(Dispatchers.IO) {
                        patchConfig(
                            JsonObject().apply { add("epgAssignments", mergedAssignments) },
                            accountWebClient,
                            sessionToken,
                            assignmentBase,
                        )
                    }
                    check(assignmentPatchSaved) {
                        "Could not upload channel edits. They remain saved on this device."
                    }
                } else {
                    // A single patch, carrying epgAssignments only when some edit in the chunk is
                    // a guide edit.
                    val patchSaved = withContext(Dispatchers.IO) {
                        patchConfig(
                            JsonObject().apply {
                                add("channels", channelsPatch)
                                if (chunk.any(ChannelOrganiserEdits.Edit::guide)) {
                                    add("epgAssignments", mergedAssignments)
                                }
                            },
                            accountWebClient,
                            sessionToken,
                            baseVersion,
                        )
                    }
                    // On failure the chunk's edits stay queued, as the message says.
                    check(patchSaved) {
                        "Could not upload channel edits. They remain saved on this device."
                    }
                }
                // Edits are removed by version from a fresh read under the lock, so edits queued
                // during the upload with other versions survive.
                val synced = chunk.map(ChannelOrganiserEdits.Edit::version).toHashSet()
                synchronized(ChannelEditStore.storeLock) {
                    val currentQueue = repository.loadEdits(localKey)
                    repository.writeEdits(localKey, currentQueue.filterNot { it.version in synced })
                }
            }
        }
        // Reached only when every group finished or was dropped without an exception.
        return true
    }
}

/**
 * The key a portal channel is known by in the account catalogue: its command URL without the
 * "stalker:" scheme, trimmed; null when there is none.
 */
private fun stalkerStreamKey(streamUrl: String?): String? =
    streamUrl?.trim()?.removePrefix("stalker:")?.takeIf { it.isNotEmpty() }
