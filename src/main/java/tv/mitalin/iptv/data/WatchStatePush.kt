/*
 * Builds and posts one profile's watch state to the account server, either as a full snapshot or
 * as a delta against a stored baseline. A per-content watermark and the baseline's capture marker
 * reject captures older than one already handled, by throwing WatchStateSupersededException. Each
 * current entry becomes a record with a SHA-256 hash of its JSON, and only entries whose hash
 * differs from the baseline go into the payload. The baseline is written twice: a pending version
 * before the post, then the full record set once the server reports success. The account token is
 * rechecked around each stage, and a change of account throws instead of writing state.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.security.MessageDigest
import kotlin.math.max

/**
 * Pushes signed-in watch state for one profile.
 *
 * Servers that do not report watch-state protocol 2 receive the full snapshot.
 * Otherwise only records changed since the stored per-account, per-profile
 * baseline are sent, covering resumes, watched markers, and library state.
 */
internal suspend fun AccountApiClient.postWatchStateProjection(
    context: Context,
    accountId: String,
    contentKey: String,
    profileId: String,
    resumeEntries: JsonArray,
    libraryEntries: JsonArray,
    watchedEntries: JsonArray,
    deletedLibraryIds: JsonArray,
    capturedAtMillis: Long,
    capturedAtUnix: Long,
    mutationEvents: Map<String, LibraryMutationStore.Event>,
): Boolean {
    // The sync setting defaults to on when the preference is absent, and turning it off returns
    // false without any network call.
    if (!context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
            .getBoolean("account_web_sync_enabled", true)
    ) {
        return false
    }

    if (!AuthTokenUtils.isTokenValid(context, accountId)) {
        throw IllegalStateException("Account changed during watch sync")
    }
    // Recording the watermark before any network work makes a concurrent older capture for the
    // same content key fail here.
    if (WatchRegistry.getWatermark(contentKey) > capturedAtMillis) {
        throw WatchStateSupersededException()
    }
    WatchRegistry.recordWatermark(contentKey, capturedAtMillis)

    // Protocol support is cached per server and account until it expires.
    val cacheKey = "${baseUrl}:${AccountApiClient.hashToken(accountId)}"
    // Cache entries pair an expiry time with the protocol flag, so an expired entry counts as
    // missing and the server is asked again.
    val hasFreshAuth = AccountApiClient.authResultCache[cacheKey]?.takeIf {
        it.first > System.currentTimeMillis()
    }
    val supportsDelta = hasFreshAuth?.second ?: run {
        val root = sendRequest("/api/state?revisions=1", accountId) as? JsonObject
            ?: throw IOException("Could not verify watch-state protocol")
        (root["stateProtocol"]?.asInt == 2).also {
            setAuthResultCache(accountId, it)
        }
    }
    if (!supportsDelta) {
        val pushed = pushLibraryState(
            accountId,
            profileId,
            resumeEntries,
            libraryEntries,
            watchedEntries,
            deletedLibraryIds,
        )
        // The token is checked after the push because the account may have changed while the
        // request was in flight.
        if (!AuthTokenUtils.isTokenValid(context, accountId)) {
            throw IllegalStateException("Account changed during watch sync")
        }
        return pushed
    }

    if (!AuthTokenUtils.isTokenValid(context, accountId)) {
        throw IllegalStateException("Account changed during watch sync")
    }
    val baselineStore = AccountSyncStore(context)
    val baselineKey = "watch-delta-${AccountApiClient.hashToken(accountId)}:$profileId"
    val baseline = baselineStore.getBaseline(baselineKey)
    // A baseline with no capture record gives 0, so any capture passes the ordering check below.
    val baselineCaptureMillis = baseline
        ?.firstOrNull { it.asJsonObject.get("key")?.asString == "\$capture" }
        ?.asJsonObject
        ?.get("capturedAtMillis")
        ?.asLong
        ?: 0L
    // Raising the watermark to the baseline's time makes later older captures fail at the earlier
    // check without reading the store.
    if (baselineCaptureMillis > capturedAtMillis) {
        WatchRegistry.recordWatermark(contentKey, baselineCaptureMillis)
        throw WatchStateSupersededException()
    }
    val currentCollections = linkedMapOf(
        "resume" to resumeEntries,
        "library" to JsonArray().also { trusted ->
            for (entry in libraryEntries) {
                // Entries are deep-copied so adding mutationAtMillis leaves the caller's
                // libraryEntries array unchanged.
                val copy = entry.asJsonObject.deepCopy()
                val contentId = copy.get("contentId")?.asString
                mutationEvents[contentId]?.takeIf { !it.deleted }?.let {
                    // Carry the local mutation time of non-deleted library changes.
                    copy.addProperty("mutationAtMillis", it.atMillis)
                }
                trusted.add(copy)
            }
        },
        "watched" to watchedEntries,
    )
    // If the baseline holds duplicate keys, the last record wins.
    val previousRecords = baseline?.toList().orEmpty()
        .associateBy { it.asJsonObject["key"].asString }
    val nextRecords = previousRecords
        .filterKeys { it != "\$capture" }
        .mapValues { it.value.deepCopy() }
        .toMutableMap()
    val captureRecord = JsonObject().apply {
        addProperty("key", "\$capture")
        addProperty("capturedAtMillis", capturedAtMillis)
    }
    val changed = JsonArray()
    val currentByCollection = linkedMapOf<String, JsonArray>()
    val liveRecordKeys = linkedSetOf<String>()
    for ((collection, entries) in currentCollections) {
        val collectionChanges = JsonArray()
        for (entry in entries) {
            // Entries without a contentId are skipped entirely, so they are neither hashed nor
            // counted as live.
            val contentId = entry.asJsonObject["contentId"]?.asString ?: continue
            val key = "$collection:$contentId"
            liveRecordKeys += key
            val previousRemovedAtUnix = previousRecords[key]?.asJsonObject?.get("removedAtUnix")?.asLong
            // A tombstone's removal time takes precedence. Otherwise, only a watched entry that
            // changed from false to true reuses its previous update time.
            val restoredWatchedAtUnix = if (previousRemovedAtUnix != null) {
                previousRemovedAtUnix
            } else if (collection != "watched") {
                null
            } else if (previousRecords[key]?.asJsonObject?.get("watched")?.asBoolean != false ||
                entry.asJsonObject["watched"]?.asBoolean != true) {
                null
            } else {
                previousRecords[key]?.asJsonObject?.get("updatedAtUnix")?.asLong
            }
            // The bumped time lets the restore outrank the earlier removal. For example, a
            // tombstone at 1000 with an entry at 900 gives 1001.
            val effectiveEntry = if (collection == "watched" && restoredWatchedAtUnix != null) {
                entry.asJsonObject.deepCopy().also { copy ->
                    val updatedAt = copy["updatedAtUnix"]?.asLong ?: 0L
                    copy.addProperty(
                        "updatedAtUnix",
                        max(updatedAt, restoredWatchedAtUnix + 1),
                    )
                }
            } else {
                entry.asJsonObject
            }
            // The hash covers the serialized JSON, so the same fields in a different order count
            // as a change and are resent.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(effectiveEntry.toString().toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            val record = JsonObject().apply {
                addProperty("key", key)
                addProperty("hash", hash)
                addProperty("updatedAtUnix", effectiveEntry["updatedAtUnix"]?.asLong ?: 0L)
                if (collection == "watched") {
                    addProperty("watched", effectiveEntry["watched"]?.asBoolean ?: true)
                }
            }
            // Every live record goes into changed, whether or not it is resent, because changed
            // becomes the whole baseline after success.
            changed.add(record)
            // Entries whose hash matches a live baseline record are not resent.
            val unchanged = previousRemovedAtUnix == null &&
                previousRecords[key]?.asJsonObject?.get("hash")?.asString == hash
            if (!unchanged) collectionChanges.add(effectiveEntry)
        }
        currentByCollection[collection] = collectionChanges
    }
    val removed = JsonArray()
    for ((key, previous) in previousRecords
        .filterKeys { it.startsWith("watched:") && it !in liveRecordKeys }) {
        val updatedAtUnix = previous.asJsonObject["updatedAtUnix"]?.asLong ?: 0L
        // A record updated after this capture's Unix time is kept as it is rather than removed by
        // an older snapshot.
        if (updatedAtUnix > capturedAtUnix) {
            // Updated after this capture: keep the record instead of removing it.
            changed.add(previous)
        } else {
            // An existing tombstone keeps its time. Otherwise the time is the capture time, or one
            // second later when the record was updated exactly at the capture: with 800 and 800
            // the result is 801.
            val removedAtUnix = previous.asJsonObject["removedAtUnix"]?.asLong
                ?: (updatedAtUnix + 1).coerceAtLeast(capturedAtUnix)
            nextRecords[key] = previous.deepCopy().asJsonObject.also {
                it.addProperty("removedAtUnix", removedAtUnix)
            }
            changed.add(nextRecords.getValue(key).deepCopy())
            removed.add(JsonObject().apply {
                addProperty("contentId", key.removePrefix("watched:"))
                addProperty("updatedAtUnix", removedAtUnix)
            })
        }
    }
    changed.add(captureRecord)
    // Previous records plus removal tombstones, stored before posting.
    val pendingBaseline = JsonArray().apply {
        // The pending baseline keeps the old hashes and adds the new capture marker, so a failed
        // post blocks older captures while leaving these entries to be resent.
        nextRecords.values.forEach { add(it) }
        add(captureRecord.deepCopy())
    }
    val changedLibraryKeys = currentByCollection.getValue("library")
        .mapNotNullTo(hashSetOf()) { it.asJsonObject["contentId"]?.asString }
    for (entry in currentCollections.getValue("library")) {
        val contentId = entry.asJsonObject["contentId"]?.asString ?: continue
        val event = mutationEvents[contentId]
        // Pending non-deleted library mutations are always sent.
        if (event?.pending == true && !event.deleted && changedLibraryKeys.add(contentId)) {
            currentByCollection.getValue("library").add(entry)
        }
    }
    // Deleted pending events are included here, although their entries were not added above.
    val pendingLibraryEvents = mutationEvents.values.filter { it.pending }
    val effectiveChanged = currentByCollection.any { it.value.size() > 0 }
    val payload = JsonObject().apply {
        addProperty("profile", profileId)
        addProperty("delta", true)
        currentByCollection.forEach { (collection, entries) ->
            if (entries.size() > 0) add(collection, entries)
        }
        // watchedRemoved is always present in a delta payload, even when it is empty.
        add("watchedRemoved", removed)
        if (deletedLibraryIds.size() > 0) add("deletedLibraryIds", deletedLibraryIds)
        if (pendingLibraryEvents.isNotEmpty()) {
            add(
                "libraryEvents",
                JsonArray().also { events ->
                    pendingLibraryEvents.forEach {
                        events.add(JsonObject().apply {
                            addProperty("contentId", it.contentId)
                            addProperty("identity", it.identity)
                            addProperty("atMillis", it.atMillis)
                            addProperty("deleted", it.deleted)
                        })
                    }
                },
            )
        }
    }
    val hasLibraryMutation = pendingLibraryEvents.isNotEmpty()
    val shouldPost = effectiveChanged || removed.size() > 0 || deletedLibraryIds.size() > 0 ||
        hasLibraryMutation
    // With nothing to send, the result is success and both baseline writes are skipped, so the
    // stored capture marker stays unchanged.
    val accepted = if (shouldPost) {
        baselineStore.saveBaseline(baselineKey, pendingBaseline)
        val result = postStateJson(payload.toString(), accountId)
            as? JsonObject
        // A response that is not an object, or that lacks a true success field, counts as rejected
        // and leaves the pending baseline in place.
        result?.get("success")?.asBoolean == true
    } else {
        true
    }
    if (accepted) {
        // The token is checked again so records posted for one account never become the baseline
        // after a switch to another.
        if (!AuthTokenUtils.isTokenValid(context, accountId)) {
            throw IllegalStateException("Account changed during watch sync")
        }
        // The posted records become the new baseline only after the server accepted them.
        if (shouldPost) baselineStore.saveBaseline(baselineKey, changed)
    }
    return accepted
}
