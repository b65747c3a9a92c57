/*
 * Keeps a stored registry of XMLTV guide sources, which of them each playlist uses, and markers
 * for changes that a remote copy has not yet confirmed. The whole registry is one
 * EpgRegistryState. It is stored as encrypted JSON under the "state" preference key and cached in
 * memory. The @Synchronized methods and mergeRemoteRegistry each load the state, build a modified
 * copy with copy() and save it while holding the registry's monitor. Removing or editing a source
 * also rewrites the SyncedEpgStore plan of every playlist that selects it. syncPlaylistPlan
 * rebuilds one playlist's plan from its selected sources and the channel catalogue.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.net.URI
import java.util.UUID
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel

/**
 * get() builds instances from the application context. The in-memory cache stays valid only while
 * nothing else writes the "state" key without going through the listener.
 */
class EpgSourceRegistry(internal val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("epg_source_registry", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Holds the last state read or written. Null makes loadState decrypt and parse the stored
     * string again.
     */
    private var cachedState: EpgRegistryState? = null

    init {
        // A write to the "state" key drops the cached copy, so the next loadState reads what was
        // stored.
        prefs.registerOnSharedPreferenceChangeListener { _, key ->
            if (key == "state") cachedState = null
        }
    }

    fun getSourcesForPlaylist(playlistId: Long): List<RegisteredEpgSource> {
        val state = loadState()
        // Selections are keyed by the playlist id as a decimal string. Ids whose source is no
        // longer registered are skipped, and the selection order is kept.
        val ids = state.selections[playlistId.toString()].orEmpty()
        return ids.mapNotNull { id -> state.sources.firstOrNull { it.id == id } }
    }

    @Synchronized
    fun setPlaylistSelections(
        playlistId: Long,
        sourceIds: List<String>,
        markDirty: Boolean,
        explicit: Boolean
    ) {
        val state = loadState()
        val key = playlistId.toString()
        // The ids are deduplicated, unregistered ids are dropped, and at most 16 are kept. For
        // example, ["a","a","x","b"] with only a and b registered becomes ["a","b"].
        val normalizedIds = sourceIds.distinct().filter { id ->
            state.sources.any { it.id == id }
        }.take(16)
        // This playlist loses its external-primary flag only when its new selection is empty.
        // Every other playlist's flag is kept.
        val preservedStalker = state.stalkerExternalPrimary.orEmpty()
            .filterNot { playlistKey -> playlistKey == key && normalizedIds.isEmpty() }
        // A dirty playlist gets a fresh random revision, so mergeRemoteState sees it as different
        // from any state already sent. An explicit key lets an empty remote selection clear this
        // playlist in mergeRemoteRegistry.
        val nextState = state.copy(
            selections = state.selections + (key to normalizedIds),
            dirtyPlaylists = if (markDirty) (state.dirtyPlaylists + key).distinct() else state.dirtyPlaylists,
            explicitSelections = if (explicit) (state.explicitSelections + key).distinct() else state.explicitSelections,
            playlistRevisions = if (markDirty) {
                state.playlistRevisions + (key to java.util.UUID.randomUUID().toString())
            } else {
                state.playlistRevisions
            },
            stalkerExternalPrimary = preservedStalker
        )
        saveState(nextState)
    }

    @Synchronized
    fun addOrUpdateSource(
        name: String,
        url: String,
        providerPlaylistId: Long? = null,
        markDirty: Boolean = true
    ): String {
        // A blank name or one longer than 512 characters fails with require's default message
        // before the URL is parsed.
        require(name.isNotBlank() && name.length <= 512)
        val uri = URI(url)
        require(uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank()) {
            "Enter a valid HTTP or HTTPS XMLTV URL."
        }
        val state = loadState()
        // Sources are deduplicated by the exact URL string. A repeat call returns the existing id
        // and ignores the new name.
        val existing = state.sources.firstOrNull { it.url == url }
        if (existing != null) {
            // An existing source is changed only to fill in a missing provider playlist id. An id
            // that is already set is never replaced.
            val nextState = if (providerPlaylistId != null && existing.providerPlaylistId == null) {
                state.copy(
                    sources = state.sources.map {
                        if (it.id == existing.id) it.copy(providerPlaylistId = providerPlaylistId) else it
                    },
                    dirtySources = if (markDirty) {
                        (state.dirtySources + existing.id).distinct()
                    } else {
                        state.dirtySources
                    }
                )
            } else {
                state
            }
            // The reference check skips the write when nothing changed.
            if (nextState !== state) saveState(nextState)
            return existing.id
        }
        // The limit is checked only when a new source is added. Re-registering a known URL still
        // succeeds at 100 sources.
        require(state.sources.size < 100) {
            "The EPG source limit is 100."
        }
        val sourceId = UUID.randomUUID().toString()
        val nextSources = state.sources + RegisteredEpgSource(
            id = sourceId,
            name = name,
            url = url,
            providerPlaylistId = providerPlaylistId
        )
        saveState(
            state.copy(
                sources = nextSources,
                dirtySources = if (markDirty) (state.dirtySources + sourceId).distinct() else state.dirtySources,
                excludedUrls = state.excludedUrls.filterNot { it == url }
            )
        )
        return sourceId
    }

    @Synchronized
    fun removeSource(id: String) {
        val state = loadState()
        val removed = state.sources.firstOrNull { it.id == id } ?: return
        // These are the keys of every playlist whose selection contains the removed source. They
        // are taken before the selections are filtered.
        val dependentPlaylists = state.selections
            .filterValues { id in it }
            .keys
        val nextSources = state.sources.filterNot { it.id == id }
        val nextSelections = state.selections.mapValues { (_, ids) ->
            ids.filterNot { it == id }
        }
        // Each affected playlist becomes dirty and explicit and gets a new revision. The source id
        // goes into deletedSources so the deletion can be sent, and its URL is excluded so
        // auto-detection does not register it again.
        saveState(
            state.copy(
                sources = nextSources,
                selections = nextSelections,
                dirtySources = state.dirtySources.filterNot { it == id },
                dirtyPlaylists = (state.dirtyPlaylists + dependentPlaylists).distinct(),
                explicitSelections = (state.explicitSelections + dependentPlaylists).distinct(),
                playlistRevisions = state.playlistRevisions + dependentPlaylists.associateWith {
                    java.util.UUID.randomUUID().toString()
                },
                deletedSources = (state.deletedSources + id).distinct(),
                excludedUrls = (state.excludedUrls + removed.url).distinct()
            )
        )
        // Runs after the state is saved. Playlists without a stored plan are skipped.
        dependentPlaylists.mapNotNull { it.toLongOrNull() }.forEach { playlistId ->
            val store = SyncedEpgStore.get(context)
            val current = store.getPlan(playlistId) ?: return@forEach
            val removedStreams = current.channels
                .asSequence()
                .filter { it.sourceId == id }
                .mapTo(HashSet<Any?>()) { it.streamId }
            // Filled by the visitor with a stream id to stream key mapping for the removed
            // source's streams, and read below as String values.
            val remappedIds = HashMap<Any?, Any?>()
            if (removedStreams.isNotEmpty()) {
                val catalogue = CatalogueCache(context)
                val visitor = TvgIdMapper(removedStreams, remappedIds, 0)
                // Fall back to the second channel table when the first cannot be read.
                if (!catalogue.visitChannels(playlistId, 0, visitor)) {
                    // Partial entries from the failed first pass are cleared before the second
                    // table is visited.
                    remappedIds.clear()
                    catalogue.visitChannels(playlistId, 1, visitor)
                }
            }
            store.savePlan(
                playlistId,
                current.copy(
                    feeds = current.feeds.filterNot { it.id == id },
                    channels = current.channels.mapNotNull { channel ->
                        if (channel.sourceId == id) {
                            channel.copy(
                                streamKey = remappedIds[channel.streamId] as String? ?: return@mapNotNull null,
                                sourceId = null,
                                offset = 0
                            )
                        } else {
                            channel
                        }
                    }
                )
            )
        }
    }

    fun shouldSkipEpg(playlist: PlaylistEntity): Boolean {
        val playlistId = playlist.id.toString()
        // Only type 3 playlists are ever skipped. Such a playlist is skipped when it has no
        // selected source or is not flagged in stalkerExternalPrimary.
        return playlist.type == 3 && (
            getSourcesForPlaylist(playlist.id).isEmpty() ||
                playlistId !in loadState().stalkerExternalPrimary.orEmpty()
            )
    }

    fun syncPlaylistPlan(playlist: PlaylistEntity): Boolean {
        val store = SyncedEpgStore.get(context)
        val current = store.getPlan(playlist.id)
        val currentHadChannels = current?.channels?.isNotEmpty() == true
        val sources = getSourcesForPlaylist(playlist.id)
        // Per-feed offsets already stored in the plan take priority over the source's own offset,
        // so edits made per playlist survive a resync.
        val previousOffsets = current?.feeds?.associate { it.id to it.offset }.orEmpty()
        val settingsStore = PlaylistSettingsStore(context)
        // Hour offsets from the older settings store are folded in only when no plan exists yet.
        val legacyHours = if (current == null) {
            settingsStore.getSettings(playlist.id).epgOffsetHours
        } else {
            0
        }
        // Offsets are in minutes. With no stored feed, a source offset of 30 and legacy hours of 2
        // give 30 + 2*60 = 150.
        val feeds = sources.map { source ->
            SyncedEpgFeed(
                id = source.id,
                name = source.name,
                url = source.url,
                offset = previousOffsets[source.id]
                    ?: (source.offset + legacyHours * 60)
            )
        }
        val catalogue = CatalogueCache(context)
        // Holds the ids of the sources selected now. Channel entries pointing at any other source
        // lose that assignment.
        val synced = HashSet<String>()
        sources.mapTo(synced) { it.id }
        // Only channels with a source or a non-zero offset are carried over. Entries without a
        // stream key are indexed by stream id, and the others by stream key.
        val streamIdMap: Map<Int, SyncedEpgChannel>? =
            current?.channels
                ?.filter { it.streamKey == null && (it.sourceId != null || it.offset != 0) }
                ?.associateBy { it.streamId }
        val streamKeyMap: Map<String, SyncedEpgChannel>? =
            current?.channels
                ?.filter { it.streamKey != null && (it.sourceId != null || it.offset != 0) }
                ?.associateBy { it.streamKey!! }
        val oldChannels = streamKeyMap.orEmpty()
        var match = matchPlaylistChannels(
            catalogue,
            playlist,
            oldChannels,
            streamIdMap.orEmpty(),
            synced
        )
        // For type 0 playlists that have a channel cache, a failed match is run a second time with
        // the same arguments.
        if (!match.first && playlist.type == 0 &&
            catalogue.hasChannelCache(playlist.type, playlist.id)
        ) {
            match = matchPlaylistChannels(
                catalogue,
                playlist,
                oldChannels,
                streamIdMap.orEmpty(),
                synced
            )
        }
        val channels = if (match.first) {
            match.second
        } else {
            // When matching fails, the previous channels are kept. Any channel whose source is no
            // longer selected is reset to no source and a zero offset.
            current?.channels.orEmpty().map {
                it.takeIf { channel -> channel.sourceId == null || channel.sourceId in synced }
                    ?: it.copy(sourceId = null, offset = 0)
            }
        }
        val saved = store.savePlan(
            playlist.id,
            SyncedEpgPlan(feeds, channels)
        )
        // The legacy hours are cleared only after the plan has been saved, so they are not applied
        // twice.
        if (legacyHours != 0) {
            settingsStore.updateSettings(playlist.id) { it.copy(epgOffsetHours = 0) }
        }
        // Returns true when savePlan reports true, or when the playlist now has channels where the
        // earlier plan had none or no plan existed.
        return saved || (!currentHadChannels && channels.isNotEmpty())
    }

    @Synchronized
    fun updateSource(
        id: String,
        offset: Int,
        name: String,
        url: String
    ) {
        require(name.isNotBlank() && name.length <= 512) {
            "Enter a source name."
        }
        // The offset is in minutes, so the range is at most one day either way.
        require(offset in -1440..1440) { "Offset must be between -24:00 and 24:00." }
        val uri = URI(url)
        // Only this method caps the URL at 8192 characters. The check runs on the untrimmed URL,
        // while the trimmed URL is what gets stored.
        require(
            url.length <= 8192 &&
                uri.scheme in listOf("http", "https") &&
                !uri.host.isNullOrBlank()
        ) {
            "Enter a valid HTTP or HTTPS XMLTV URL."
        }
        val state = loadState()
        val old = state.sources.firstOrNull { it.id == id }
            ?: error("Source no longer exists.")
        // Once the URL differs from the stored one, manualUrl stays true. mergeRemoteRegistry then
        // stops treating the source as provider-registered.
        val updated = old.copy(
            name = name.trim(),
            url = url.trim(),
            offset = offset,
            manualUrl = old.manualUrl || url.trim() != old.url
        )
        val dependentPlaylists = state.selections
            .filterValues { id in it }
            .keys
        val nextState = state.copy(
            sources = state.sources.map { if (it.id == id) updated else it },
            dirtySources = (state.dirtySources + id).distinct(),
            dirtyPlaylists = (state.dirtyPlaylists + dependentPlaylists).distinct(),
            playlistRevisions = state.playlistRevisions + dependentPlaylists.associateWith {
                java.util.UUID.randomUUID().toString()
            },
            excludedUrls = if (url == old.url) {
                state.excludedUrls
            } else {
                (state.excludedUrls + old.url).distinct().filterNot { it == url }
            }
        )
        saveState(nextState)
        // Each plan's feed is shifted by the change in offset rather than set to it. For example,
        // a stored 90 with the old offset 30 and the new offset 60 becomes 120.
        dependentPlaylists.mapNotNull { it.toLongOrNull() }.forEach { playlistId ->
            val store = SyncedEpgStore.get(context)
            val current = store.getPlan(playlistId) ?: return@forEach
            store.savePlan(
                playlistId,
                current.copy(
                    feeds = current.feeds.map {
                        if (it.id == id) {
                            it.copy(
                                name = updated.name,
                                url = updated.url,
                                offset = it.offset + offset - old.offset
                            )
                        } else {
                            it
                        }
                    }
                )
            )
        }
    }

    @Synchronized
    fun updatePlaylistSources(playlist: PlaylistEntity, suppliedUrls: List<String>) {
        // Captured before addOrUpdateSource mutates the state.
        val preState = loadState()
        val playlistSettings = PlaylistSettingsStore(context).getSettings(playlist.id)
        // A non-blank epgUrl on the playlist wins. Type 0 playlists otherwise get an XMLTV URL
        // built from their server and decrypted credentials. All other types add nothing.
        val autoDetected = when {
            playlist.epgUrl.isNotBlank() -> playlist.epgUrl
            playlist.type == 0 -> XtreamClient(
                playlist.serverUrl,
                playlist.username,
                SecureStringStore.decrypt(context, playlist.password)
            ).buildXmltvUrl()
            else -> ""
        }
        // Candidate URLs are gathered in priority order and filtered against the exclusions as
        // they stood before this call. Duplicates are removed.
        val effectiveUrls = listOf(autoDetected)
            .plus(suppliedUrls)
            .plus(playlistSettings.additionalEpgUrls)
            .filter { it.isNotBlank() && it !in preState.excludedUrls }
            .distinct()
        // Each URL is registered without marking it dirty. A URL that fails validation or hits the
        // source limit is skipped through runCatching instead of aborting the rest. With three
        // URLs the names end in " EPG 1" to " EPG 3".
        val registeredPanelIds = effectiveUrls.mapIndexedNotNull { index, url ->
            runCatching {
                addOrUpdateSource(
                    name = (playlist.label + " EPG" + if (effectiveUrls.size > 1) " ${index + 1}" else "").take(512),
                    url = url,
                    providerPlaylistId = playlist.id,
                    markDirty = false
                )
            }.getOrNull()
        }
        // Read after registration, so it reflects any changes made above.
        val currentSelection = loadState().selections[playlist.id.toString()].orEmpty()
        // An explicit selection is left alone unless it is empty. Otherwise, the new ids are
        // appended after the current ones.
        if (playlist.id.toString() !in preState.explicitSelections || currentSelection.isEmpty()) {
            setPlaylistSelections(
                playlistId = playlist.id,
                sourceIds = (currentSelection + registeredPanelIds).distinct(),
                markDirty = false,
                explicit = false
            )
        }
    }

    /**
     * Clears the dirty and deleted markers that [sent] already carried, keeping
     * those whose local value has changed since it was sent.
     */
    @Synchronized
    fun mergeRemoteState(sent: EpgRegistryState) {
        val current = loadState()
        val sentExternal = sent.stalkerExternalPrimary.orEmpty().toSet()
        val currentExternal = current.stalkerExternalPrimary.orEmpty().toSet()

        // A dirty source stays dirty only if its current value differs from the sent one,
        // including when it is missing from either side.
        val mergedSources = ArrayList<String>()
        for (id in current.dirtySources) {
            val sentSource = sent.sources.firstOrNull { it.id == id }
            val currentSource = current.sources.firstOrNull { it.id == id }
            if (sentSource != currentSource) {
                mergedSources.add(id)
            }
        }

        // A deletion is kept only if the sent state did not include it yet.
        val mergedDeletions = ArrayList<String>()
        for (id in current.deletedSources) {
            if (id !in sent.deletedSources) {
                mergedDeletions.add(id)
            }
        }

        val mergedPlaylists = ArrayList<String>()
        for (key in current.dirtyPlaylists) {
            // A dirty playlist is cleared only if its selection, its revision and its
            // external-primary membership all match what was sent. A new revision after sending
            // keeps it dirty.
            val sentSame = sent.selections[key] == current.selections[key] &&
                sent.playlistRevisions[key] == current.playlistRevisions[key] &&
                (key in sentExternal) == (key in currentExternal)
            if (!sentSame) {
                mergedPlaylists.add(key)
            }
        }

        // Only the three marker lists are replaced, so changes made after sending are kept.
        saveState(
            current.copy(
                dirtySources = mergedSources,
                dirtyPlaylists = mergedPlaylists,
                deletedSources = mergedDeletions
            )
        )
    }

    @Synchronized
    fun loadState(): EpgRegistryState {
        // A cached state is returned without touching storage.
        cachedState?.let { return it }
        val encoded = prefs.getString("state", null)
        val decoded = encoded?.let {
            runCatching {
                // Any stored state that fails to decrypt or parse is read as an empty registry. It
                // is not cached, so the next read tries the stored value again.
                gson.fromJson(SecureStringStore.decrypt(context, it), EpgRegistryState::class.java)
            }.getOrNull()
        }
        if (encoded != null && decoded == null) return EpgRegistryState()
        // A missing stored value yields an empty registry, and that empty state is cached.
        return (decoded ?: EpgRegistryState()).also { cachedState = it }
    }

    fun saveState(state: EpgRegistryState) {
        val json = gson.toJson(state)
        val encoded = SecureStringStore.encrypt(context, json)
        // Saving fails unless the encrypted text carries the "enc:" prefix, so the state is never
        // written without it.
        if (!encoded.startsWith("enc:")) error("Secure storage is unavailable for EPG sources.")
        // apply() writes in the background. The cache is set right away, so later reads in this
        // process see the new state.
        prefs.edit().putString("state", encoded).apply()
        cachedState = state
    }

    companion object {
        @Volatile private var instance: EpgSourceRegistry? = null

        fun get(context: Context): EpgSourceRegistry {
            // Double-checked creation on the volatile field builds at most one shared instance,
            // using the application context.
            return instance ?: synchronized(this) {
                instance ?: EpgSourceRegistry(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Re-registers the playlist's auto-detected and configured URLs with no extra supplied
         * URLs.
         */
        fun syncPlaylist(registry: EpgSourceRegistry, playlist: PlaylistEntity) =
            registry.updatePlaylistSources(playlist, emptyList())

        /**
         * Merges remote EPG sources and selections into the registry under its
         * monitor. Local sources whose URL matches a remote source with another id
         * take the remote id. Returns whether sources, plans or the external
         * primary set changed.
         */
        fun mergeRemoteRegistry(
            registry: EpgSourceRegistry,
            merged: ArrayList<RegisteredEpgSource>,
            remoteSelections: Map<String, List<String>>,
            deletedIds: List<String>,
            authoritativeExternalPrimary: Map<String, Boolean> = emptyMap(),
            localChanged: Boolean = false
        ): Boolean {
            synchronized(registry) {
                val state = registry.loadState()
                // Maps a local id to the remote id of a merged source with the same URL but a
                // different id. Sources without such a match are left out of the map.
                val localCollisions =
                    state.sources.mapNotNull { local ->
                        val keptCloud = merged.firstOrNull { it.url == local.url && it.id != local.id } ?: return@mapNotNull null
                        local.id to keptCloud.id
                    }.toMap()
                // The remapper is given the collision map before any state is written.
                SourceIdRemapper(registry.context).remapSourceIds(localCollisions)
                // Holds every id deleted on either side. Only local deletions that the remote list
                // does not name stay pending.
                val deleted = (state.deletedSources + deletedIds).distinct()
                val pendingDeletes = state.deletedSources.filterNot { it in deletedIds }.distinct()
                // URLs of sources deleted remotely are excluded, whether the source was known
                // locally or only remotely. Blank URLs are dropped.
                val excludedUrls = (
                    state.excludedUrls +
                        state.sources.filter { it.id in deletedIds }.map { it.url } +
                        merged.filter { it.id in deletedIds }.map { it.url }
                    ).filterNot { it.isBlank() }.distinct()
                // A local source survives if it is not deleted or excluded and is either dirty or
                // provider-registered without a manual URL. It takes its remote id when one
                // collides.
                val localWinners = state.sources
                    .filter { source ->
                        source.id !in deleted &&
                            source.url !in excludedUrls &&
                            (source.id in state.dirtySources ||
                                !source.manualUrl && source.providerPlaylistId != null)
                    }
                    .map { it.copy(id = localCollisions[it.id] ?: it.id) }
                // Selections of dirty playlists are rewritten to remote ids and later override
                // incoming ones.
                val dirtySelections = state.selections
                    .filterKeys { it in state.dirtyPlaylists }
                    .mapValues { (_, ids) -> ids.map { localCollisions[it] ?: it } }
                // An empty remote selection does not clear a non-empty local one unless it was explicit.
                val incomingSelections = remoteSelections.filterNot { (key, ids) ->
                    ids.isEmpty() &&
                        key !in state.explicitSelections &&
                        !state.selections[key].isNullOrEmpty()
                }
                var plansChanged = false
                // Stored plans whose feed ids collide have their feed and channel source ids
                // rewritten to the remote ids.
                for (key in state.selections.keys) {
                    val playlistId = key.toLongOrNull() ?: continue
                    val cacheStore = SyncedEpgStore.get(registry.context)
                    val cache = cacheStore.getPlan(playlistId) ?: continue
                    val needsRemap = cache.feeds.any { feed ->
                        val remapped = localCollisions[feed.id]
                        remapped != null && remapped != feed.id
                    }
                    if (!needsRemap) continue
                    plansChanged =
                        cacheStore.savePlan(
                            playlistId,
                            cache.copy(
                                feeds = cache.feeds.map { feed ->
                                    feed.copy(id = localCollisions[feed.id] ?: feed.id)
                                },
                                channels = cache.channels.map { channel ->
                                    channel.copy(
                                        sourceId = channel.sourceId?.let { localCollisions[it] ?: it }
                                    )
                                }
                            )
                        ) || plansChanged
                }
                // Local winners come before merged sources, so distinctBy keeps the local copy
                // when both share an id.
                val sources = (localWinners + merged)
                    .distinctBy { it.id }
                    .filter { it.id !in deleted }
                val sourcesChanged = plansChanged || sources != state.sources
                // With localChanged every local selection is the base. Otherwise, keys present in
                // the incoming map are dropped first.
                val keptSelections = if (localChanged) {
                    state.selections
                } else {
                    state.selections.filterKeys { it !in incomingSelections }
                }
                // Later maps win on equal keys, so the order is dirty local over incoming over
                // kept. Ids are then remapped, limited to surviving sources and deduplicated.
                val selections = (keptSelections + incomingSelections + dirtySelections)
                    .mapValues { (_, ids) ->
                        ids.map { localCollisions[it] ?: it }
                            .filter { id -> sources.any { it.id == id } }
                            .distinct()
                    }
                val dirtyPlaylists = state.dirtyPlaylists.toSet()
                val previousExternal = state.stalkerExternalPrimary ?: emptyList()
                val externalSwitches = previousExternal.toMutableSet()
                // The external-primary flags change only when localChanged is false. Dirty
                // playlists keep their local flag.
                if (!localChanged) {
                    for ((playlistKey, enabled) in authoritativeExternalPrimary) {
                        if (playlistKey in dirtyPlaylists) continue
                        // A playlist is enabled only when it is flagged and has a non-empty merged
                        // selection.
                        if (enabled && !selections[playlistKey].isNullOrEmpty()) {
                            externalSwitches.add(playlistKey)
                        } else {
                            externalSwitches.remove(playlistKey)
                        }
                    }
                    // Flags are dropped for playlists that are not dirty and have no selection key
                    // left.
                    externalSwitches.removeAll { playlistKey ->
                        playlistKey !in dirtyPlaylists && playlistKey !in selections
                    }
                }
                val externalPrimary = externalSwitches.toList().sorted()
                // Selection-only differences do not count toward the returned change flag.
                val changed = sourcesChanged || externalPrimary != previousExternal.sorted()
                val explicitSelections = if (localChanged) {
                    state.explicitSelections
                } else {
                    (state.explicitSelections + incomingSelections.filterValues { it.isNotEmpty() }.keys)
                        .distinct()
                }
                // Dirty source ids deleted remotely are dropped, and the rest are renamed to their
                // remote ids.
                val dirtySources = state.dirtySources
                    .filterNot { it in deletedIds }
                    .map { localCollisions[it] ?: it }
                    .distinct()
                registry.saveState(
                    state.copy(
                        sources = sources,
                        selections = selections,
                        dirtySources = dirtySources,
                        explicitSelections = explicitSelections,
                        deletedSources = pendingDeletes,
                        excludedUrls = excludedUrls,
                        stalkerExternalPrimary = externalPrimary
                    )
                )
                return changed
            }
        }

        fun matchPlaylistChannels(
            catalogue: CatalogueCache,
            playlist: PlaylistEntity,
            oldChannels: Map<String, SyncedEpgChannel>,
            streamIdMap: Map<Int, SyncedEpgChannel>,
            synced: HashSet<String>
        ): Pair<Boolean, List<SyncedEpgChannel>> {
            // The cache timestamp is read before visiting so a change made during the visit can be
            // detected at the end.
            val sourceIdentity =
                catalogue.getChannelCacheTimestamp(playlist.type, playlist.id)
            val m3uIds: Map<Int, String> = if (playlist.type == 0) {
                // Each stream's row key is its normalised name.
                val channels = LinkedHashMap<Int, String>()
                // The first pass collects a row key for each stream id. A failed visit makes the
                // whole match fail.
                val ids = if (catalogue.visitChannels(playlist.id, playlist.type) { channel: Channel ->
                        IptvSettings.toLogoEntry(channel)?.let { channels[channel.streamId] = it }
                        true
                    }) {
                    if (channels.isEmpty()) {
                        emptyMap()
                    } else {
                        val rows = HashMap<Any?, Any?>()
                        // The second pass reads the rows through TvgIdMapper in mode 1. Each row's
                        // value is read as a set of ids.
                        if (catalogue.visitChannels(
                                playlist.id,
                                playlist.type,
                                TvgIdMapper(channels.values.toHashSet<Any?>(), rows, 1)
                            )
                        ) {
                            // Only streams whose row maps to exactly one id are kept.
                            channels.mapNotNull { (streamId, row) ->
                                val id = (rows[row] as Set<*>?)?.singleOrNull() as String?
                                    ?: return@mapNotNull null
                                streamId to id
                            }.toMap()
                        } else {
                            null
                        }
                    }
                } else {
                    null
                }
                // A failed catalogue pass ends the match with false and no channels.
                ids ?: return false to emptyList()
            } else {
                emptyMap()
            }
            // The visitor gets a key map only when there are keyed channels to carry over.
            val legacyKeys = if (oldChannels.isNotEmpty()) {
                LinkedHashMap<String, SyncedEpgChannel>()
            } else {
                null
            }
            val result = ArrayList<SyncedEpgChannel>()
            // This is a mutable flag that the visitor sets. Its final value becomes the first
            // element of the result.
            val exact = Ref.BooleanRef()
            if (!catalogue.visitChannels(
                    playlist.id, playlist.type,
                    ChannelMatchVisitor(
                        exact = exact,
                        legacyKeys = legacyKeys,
                        oldChannels = oldChannels,
                        streamIdMap = streamIdMap,
                        m3uIds = m3uIds,
                        synced = synced,
                        result = result
                    )
                )
            ) {
                return false to emptyList()
            }
            // The channel cache changed while it was being read.
            if (playlist.type == 0 &&
                catalogue.getChannelCacheTimestamp(playlist.type, playlist.id) != sourceIdentity
            ) {
                return false to emptyList()
            }
            // The second element holds whatever channels the visitor added to result.
            return exact.element to result
        }
    }
}
