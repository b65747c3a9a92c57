/*
 * Pulls watch state for every profile from the account service and merges it into local storage,
 * all while holding a shared sync lock. For the profile whose key matches the active profile,
 * remote resume rows are merged with local ones and written to the Room database. Unless remote
 * merging is skipped, that profile's library, my-list and watched-episode rows are also rebuilt,
 * using deletion timestamps and the local mutation log to decide which entries survive. Each other
 * profile in the response is merged into its stored payload instead of the database, and the whole
 * loop is skipped when skipRemoteMerge is set. Watch revisions are persisted last, and only when
 * the signed-in session email equals activeProfileId.
 */
package tv.mitalin.iptv.data

import android.content.Context
import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonArray
import kotlinx.coroutines.sync.withLock
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.MyListEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity

/**
 * forceRefresh always requests the addon library. skipRemoteMerge limits the run to the active
 * profile's resume rows. includeAddonLibrary decides whether stored library entries are wiped or
 * kept before remote ones are added.
 */
class LibrarySyncCoroutine(
    private val context: Context,
    private val forceRefresh: Boolean,
    private val skipRemoteMerge: Boolean,
    private val activeProfileId: String,
    private val includeAddonLibrary: Boolean
) {
    /**
     * The whole body runs under IdGenerator.syncLock, so concurrent runs are serialized. An empty
     * state ends the run with nothing written and no revisions persisted.
     */
    suspend fun run() {
        a.a_2.y()
        IdGenerator.syncLock.withLock {
            val db = AppDatabase.getInstance(context)
            val profileRepository = ProfileRepository(context)
            // activeKey, read from the repository, is used to match keys in the returned state;
            // activeProfileId is what gets sent to the API and compared with the session email.
            val activeKey = profileRepository.getActiveProfile()
            val accountApi = AccountApiClient(context.applicationContext)
            // The addon library is requested when forced or when nothing is stored locally yet
            val includeAddons = forceRefresh ||
                (!skipRemoteMerge && db.addonLibraryDao().getAll().isEmpty())
            val state = accountApi.loadWatchState(context, activeProfileId, includeAddons)
            if (state.isEmpty()) return@withLock
            val gson = Gson()
            // Keys are compared case-insensitively, first as they are and then trimmed, so a key "
            // Kids " matches an active key "kids". Only the first matching entry is used.
            val foreignProgress = state.entries.firstOrNull { (key, _) ->
                key.equals(activeKey, ignoreCase = true) ||
                    key.trim().equals(activeKey.trim(), ignoreCase = true)
            }?.value
            if (foreignProgress != null) {
                // Resume rows are handled only when "resume" is a JSON array; otherwise this block
                // is skipped and the library section below still runs.
                foreignProgress.get("resume")?.takeIf { it.isJsonArray }?.asJsonArray?.let { rows ->
                    val resumeRowMapper = ResumeRowMapper(context)
                    val resumeSyncStore = ResumeSyncStore(context, activeKey)
                    // Local rows are first combined by ResumeSyncStore and then merged against the
                    // remote array, giving one candidate row per contentId.
                    val mergedRows = JsonSyncMerger.merge(
                        resumeSyncStore.merge(
                            db.resumeDao().getAll(),
                            resumeRowMapper,
                            ResumeMerger.now()
                        ),
                        rows
                    )
                    // Every merged row must carry a string contentId. When two rows share a
                    // contentId, associate keeps the later one.
                    val normalizedMergedRows = mergedRows.associate { row ->
                        row.asJsonObject.get("contentId").asString to row.asJsonObject
                    }
                    val syncedRows = JsonArray()
                    db.withTransaction {
                        // The loop walks the remote rows, not the merged ones, so rows that exist
                        // only locally are not rewritten here. A remote row flagged deleted
                        // removes the local row by playlistKey and contentId.
                        rows.forEach { element ->
                            val item = element.asJsonObject
                            val playlistKey = item.get("playlistKey").asString
                            val contentId = item.get("contentId").asString
                            if (item.get("deleted")?.asBoolean == true) {
                                db.resumeDao().delete(playlistKey, contentId)
                            } else {
                                // The lookup uses contentId alone, so remote rows that share a
                                // contentId under different playlist keys all receive the same
                                // merged row.
                                val merged = normalizedMergedRows[contentId] ?: item
                                db.resumeDao().upsert(gson.fromJson(merged, ResumePlaybackEntity::class.java))
                                syncedRows.add(merged)
                            }
                        }
                    }
                    // Runs after the transaction and records only the rows that were upserted;
                    // deleted rows are not included.
                    resumeSyncStore.saveSyncedRows(syncedRows)
                }
                if (!skipRemoteMerge) {
                    val library = foreignProgress.get("library")?.takeIf { it.isJsonArray }?.asJsonArray
                    val watched = foreignProgress.get("watched")?.takeIf { it.isJsonArray }?.asJsonArray
                    val deletedIds = foreignProgress.get("deletedLibraryIds")?.takeIf { it.isJsonObject }?.asJsonObject
                    val pendingWebMerge =
                        foreignProgress.get("pendingWebLibraryMerge")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                    val mutationLog = LibraryMutationLog(context, activeKey)
                    val events = mutationLog.readEvents()
                    // Entries whose value is not readable as a long are dropped, so {"a": 1700,
                    // "b": "x"} becomes {a=1700}.
                    val deletedAt = deletedIds?.entrySet()?.mapNotNull { (id, changedAt) ->
                        runCatching { id to changedAt.asLong }.getOrNull()
                    }?.toMap() ?: emptyMap()
                    // Stays null when the response has no library array. Items without a readable
                    // contentId are silently dropped.
                    val libraryChangedAt = library?.mapNotNull { element ->
                        runCatching {
                            val item = element.asJsonObject
                            item.get("contentId").asString to LibraryMergeRules.changedAt(item)
                        }.getOrNull()
                    }?.toMap()
                    val removedIds = LibraryMergeRules.removedIds(
                        deletedAt,
                        libraryChangedAt ?: emptyMap(),
                        events,
                        pendingWebMerge
                    )
                    // When there is no library, no watched array and nothing to remove, the
                    // database is left untouched.
                    if (library != null || watched != null || removedIds.isNotEmpty()) {
                        val libraryRows = ArrayList<AddonLibraryEntity>()
                        val myListRows = ArrayList<MyListEntity>()
                        library?.forEach { element ->
                            val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
                            // A missing, null or non-string contentId gives null here, and
                            // shouldKeep then receives no local event.
                            val itemContentId = runCatching {
                                item.get("contentId")?.takeUnless { it.isJsonNull }?.asString
                            }.getOrNull()
                            if (!LibraryMergeRules.shouldKeep(item, itemContentId?.let { events[it] }, pendingWebMerge)) {
                                return@forEach
                            }
                            val entity = SyncEntityParser.parseAddonLibrary(item) ?: return@forEach
                            val contentId = entity.contentId
                            // An id in removedIds is never written back, even though the remote
                            // library still lists it.
                            if (contentId in removedIds) return@forEach
                            // Re-adding a deleted entry is recorded after the deletion time
                            if (deletedAt.containsKey(contentId) || events[contentId]?.deleted == true) {
                                // The recorded time is at least one second after the deletion
                                // time: with a deletion at 5000 and a current time of 3000, 6000
                                // is recorded.
                                mutationLog.record(
                                    maxOf(System.currentTimeMillis(), (deletedAt[contentId] ?: 0L) + 1000L),
                                    contentId,
                                    false
                                )
                            }
                            libraryRows.add(entity)
                            // Millisecond timestamps are stored as seconds
                            val addedAtSeconds = if (entity.addedAtUnix > 1000000000000L) {
                                entity.addedAtUnix / 1000L
                            } else {
                                entity.addedAtUnix
                            }
                            if (contentId.startsWith("") || contentId.startsWith("series_")) {
                                val parts = contentId.split(*charArrayOf())
                                // In the four-part form, parts[1] gives the type, parts[2] the
                                // playlist and parts[3] the stream; a number that cannot be parsed
                                // becomes 0. Any type other than "movie" maps to vod_series.
                                if (parts.size >= 4) {
                                    val type = parts[1]
                                    val playlistId = parts[2].toLongOrNull() ?: 0L
                                    val streamId = parts[3].toIntOrNull() ?: 0
                                    myListRows.add(
                                        MyListEntity(
                                            contentId,
                                            entity.name,
                                            if (type == "movie") "vod_movie" else "vod_series",
                                            streamId,
                                            playlistId,
                                            entity.poster,
                                            addedAtSeconds
                                        )
                                    )
                                } else if (parts.size == 2) {
                                    // In the two-part form, the entry counts as a series when the
                                    // first part is "series" or the entity type mentions series.
                                    // Forms with one or three parts produce no my-list row.
                                    val isSeries = parts[0] == "series" ||
                                        entity.type.contains("series", ignoreCase = true)
                                    // When neither parse succeeds, the stream id ends up as 0.
                                    val streamId = parts[1].toIntOrNull()
                                        ?: i1.k.a1(entity.id, ':').toIntOrNull()
                                        ?: 0
                                    val playlistId = i1.k.b1(entity.id, ':', "").toLongOrNull() ?: 0L
                                    myListRows.add(
                                        MyListEntity(
                                            contentId,
                                            entity.name,
                                            if (isSeries) "vod_series" else "vod_movie",
                                            streamId,
                                            playlistId,
                                            entity.poster,
                                            addedAtSeconds
                                        )
                                    )
                                }
                            }
                        }
                        // Local and remote watched rows are merged, with an empty remote array
                        // when none was sent. Rows that fail to parse or lack a contentId are
                        // dropped.
                        val localWatched = db.watchedEpisodeDao().getAll()
                        val watchedRows = JsonSyncMerger.merge(
                            gson.toJsonTree(localWatched).asJsonArray,
                            watched ?: JsonArray()
                        ).mapNotNull { element ->
                            runCatching { gson.fromJson(element, WatchedEpisodeEntity::class.java) }
                                .getOrNull()
                                ?.takeIf { it.contentId != null }
                        }
                        // Removals run before the upserts in the same transaction. The my-list
                        // table is only upserted, never cleared. Watched rows are written only
                        // when the response contained a watched array.
                        db.withTransaction {
                            removedIds.forEach { db.addonLibraryDao().delete(it) }
                            if (library != null) {
                                // With includeAddonLibrary, the addon table is emptied first, so
                                // it ends up holding exactly the kept remote entries.
                                if (includeAddonLibrary) db.addonLibraryDao().deleteAll()
                                db.addonLibraryDao().upsertAll(libraryRows)
                                db.myListDao().upsertAll(myListRows)
                            }
                            if (watched != null) db.watchedEpisodeDao().upsertAll(watchedRows)
                        }
                    }
                }
            }
            // Every profile except the active one is handled here. With skipRemoteMerge set, every
            // iteration continues without doing anything.
            for ((key, value) in state) {
                if (key.equals(activeKey, ignoreCase = true) ||
                    key.trim().equals(activeKey.trim(), ignoreCase = true) ||
                    skipRemoteMerge
                ) {
                    continue
                }
                // A profile with no stored payload starts from empty lists and sets.
                val payload = profileRepository.loadPayload(key)
                    ?: ProfileManager.ProfilePayload(emptyList(), emptySet(), null)
                val deletedIds = value.get("deletedLibraryIds")?.takeIf { it.isJsonObject }?.asJsonObject
                val pendingWebMerge =
                    value.get("pendingWebLibraryMerge")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val events = LibraryMutationLog(context, key).readEvents()
                // Unlike the active-profile path, a missing library array gives an empty map here
                // instead of null.
                val libraryChangedAt = (value.get("library")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray())
                    .mapNotNull { element ->
                        runCatching {
                            val item = element.asJsonObject
                            item.get("contentId").asString to LibraryMergeRules.changedAt(item)
                        }.getOrNull()
                    }.toMap()
                val deletedAt = deletedIds?.entrySet()?.mapNotNull { (id, changedAt) ->
                    runCatching { id to changedAt.asLong }.getOrNull()
                }?.toMap() ?: emptyMap()
                val removedIds = LibraryMergeRules.removedIds(deletedAt, libraryChangedAt, events, pendingWebMerge)
                val remoteResume = value.get("resume")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
                // Stored resume rows are merged the same way as the active profile's. Rows flagged
                // deleted and rows rejected by shouldSkipResume are dropped rather than deleted,
                // because the resulting list replaces the payload's list.
                val resumeRows = JsonSyncMerger.merge(
                    ResumeSyncStore(context, key).merge(
                        payload.resumePlayback,
                        ResumeRowMapper(context),
                        ResumeMerger.now()
                    ),
                    remoteResume
                ).mapNotNull { element ->
                    if (element.asJsonObject.get("deleted")?.asBoolean == true) {
                        null
                    } else {
                        runCatching { gson.fromJson(element, ResumePlaybackEntity::class.java) }
                            .getOrNull()
                            ?.takeUnless { SyncEntityParser.shouldSkipResume(it) }
                    }
                }
                // Remote library entries go through the same shouldKeep and removedIds filters as
                // on the active profile, but nothing is recorded in the mutation log.
                val remoteLibrary = value.get("library")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { element ->
                    val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    val itemContentId = runCatching {
                        item.get("contentId")?.takeUnless { it.isJsonNull }?.asString
                    }.getOrNull()
                    if (LibraryMergeRules.shouldKeep(item, itemContentId?.let { events[it] }, pendingWebMerge)) {
                        SyncEntityParser.parseAddonLibrary(item)?.takeUnless { it.contentId in removedIds }
                    } else {
                        null
                    }
                } ?: emptyList()
                val remoteWatched = value.get("watched")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
                val watchedRows = JsonSyncMerger.merge(
                    gson.toJsonTree(payload.watchedEpisodes).asJsonArray,
                    remoteWatched
                ).mapNotNull { element ->
                    runCatching { gson.fromJson(element, WatchedEpisodeEntity::class.java) }.getOrNull()
                }
                // distinctBy keeps the first occurrence, so a stored entry wins over a remote one
                // with the same contentId. For example, local A named x and remote A named y keeps
                // x.
                val libraryRows = if (includeAddonLibrary) {
                    (payload.addonLibrary.filter { it.contentId !in removedIds } + remoteLibrary)
                        .distinctBy { it.contentId }
                } else {
                    // Only local entries still waiting to be uploaded are kept
                    (payload.addonLibrary.filter { entity ->
                        val event = events[entity.contentId]
                        // Without includeAddonLibrary, a stored entry survives only when its
                        // mutation-log event is pending, not a deletion, and its id is not being
                        // removed.
                        event != null && event.pending && !event.deleted && entity.contentId !in removedIds
                    } + remoteLibrary).distinctBy { it.contentId }
                }
                val myListRows = libraryRows.filter { it.contentId.startsWith("") }.mapNotNull { entity ->
                    val parts = entity.contentId.split(*charArrayOf())
                    // Only four-part ids produce my-list rows here, and addedAtUnix is copied
                    // without the seconds conversion used for the active profile.
                    if (parts.size >= 4) {
                        val type = parts[1]
                        val playlistId = parts[2].toLongOrNull() ?: 0L
                        val streamId = parts[3].toIntOrNull() ?: 0
                        MyListEntity(
                            entity.contentId,
                            entity.name,
                            if (type == "movie") "" else "series",
                            streamId,
                            playlistId,
                            entity.poster,
                            entity.addedAtUnix
                        )
                    } else {
                        null
                    }
                }
                // Only the four merged lists are replaced; every other payload field is kept
                // through copy.
                profileRepository.savePayload(
                    key,
                    payload.copy(
                        resumePlayback = resumeRows,
                        addonLibrary = libraryRows,
                        watchedEpisodes = watchedRows,
                        myList = myListRows
                    )
                )
            }
            // A missing session, or a session for another email, skips persisting revisions.
            if (!skipRemoteMerge && AccountSessionStore(context).readSession()?.email == activeProfileId) {
                accountApi.persistWatchRevisions(context, activeProfileId)
            }
        }
    }

}
