/*
 * Connects the app to Jellyfin, Emby and Plex servers, and sends each call to the client that
 * matches the server's type. Item ids are first decoded with ServerIdCodec to find the server and
 * the item on it. Home rows are loaded from all servers in parallel with limited concurrency.
 * Errors and sign-in failures are collected along the way, and the profile's saved library order
 * and hidden libraries are applied at the end. Server playback progress is copied into the local
 * resume database only for servers no other profile can see, and fixed rules decide whether the
 * local or the remote record wins. Every page returned by fetchSectionPage is also added to a
 * process-wide cache in the companion object.
 */
package tv.mitalin.iptv.server

import android.content.Context

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.CatalogOrderMerger
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.OrderableCatalog
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.ProfileSourceOrderStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

/**
 * The default plexClient is built from the store parameter, so a replacement store also receives
 * the working base URLs that Plex reports back through the callback.
 */
class ServerRepository(
    internal val context: Context,
    internal val store: ServerStore = ServerStore(context),
    internal val jellyfinEmbyClient: JellyfinEmbyClient = JellyfinEmbyClient(),
    internal val plexClient: PlexClient = PlexClient { serverId, workingUrl -> store.updateBaseUrl(serverId, workingUrl) },
) {
    companion object {
        // Items seen per server, keyed by serverId and then by "type_id".
        internal val seenServerItems = ConcurrentHashMap<String, ConcurrentHashMap<String, MetaPreview>>()

        /**
         * An empty list returns before any per-server map is created. Items with a blank id or
         * name are skipped. A later item with the same type and id replaces the earlier one: type
         * "movie" and id "abc" are both stored under "movie_abc".
         */
        internal fun rememberServerItems(serverId: String, items: List<MetaPreview>) {
            if (items.isEmpty()) return
            val perServer = seenServerItems.getOrPut(serverId) { ConcurrentHashMap() }
            for (item in items) {
                if (item.id.isBlank() || item.name.isBlank()) continue
                perServer["${item.type}_${item.id}"] = item
            }
        }
    }

    /** Set by [loadHomeRows]; may hold a message when no server rows are visible. */
    @Volatile var lastLoadDiagnostic: String? = null
        private set

    /**
     * Servers whose home-row fetch failed with an authentication error during the last
     * [loadHomeRows] call. Cleared at the start of each call.
     */
    @Volatile var authFailedServers: List<MediaServerConfig> = emptyList()
        private set

    // The check ignores case because the message is lowercased first, so "HTTP 401 Unauthorized"
    // matches "http 401". A null message is only an auth failure when the token is blank.
    internal fun isAuthFailure(server: MediaServerConfig, message: String?): Boolean {
        // A blank token or an auth-related error message means the user needs to sign in again.
        if (server.accessToken.isBlank()) return true
        val msg = message?.lowercase() ?: ""
        return msg.contains("http 401") ||
            msg.contains("http 403") ||
            msg.contains("sign in") ||
            msg.contains("could not be decrypted") ||
            msg.contains("missing or unreadable")
    }

    /**
     * Returns true when this server is not visible to any profile other than the active one,
     * or when only one profile exists.
     */
    private fun isServerExclusiveToActiveProfile(serverId: String): Boolean {
        // A new ProfileRepository is built on every call, so the result follows the current
        // profile list.
        val repo = ProfileRepository(context)
        val active = repo.getActiveProfile()
        val allProfiles = repo.getProfiles()
        if (allProfiles.size <= 1) return true  // single-profile install — no sharing possible
        for (profile in allProfiles) {
            // The active profile itself is skipped, compared without regard to case.
            if (profile.equals(active, ignoreCase = true)) continue
            if (store.visibleServers(profile).any { it.id == serverId }) return false  // shared
        }
        return true
    }

    // Load, discover and continue-watching passes all start from this list.
    fun enabledServers(): List<MediaServerConfig> = store.visibleServers()

    // initialLimit is passed on unchanged to each server's home-row load.
    suspend fun loadHomeRows(initialLimit: Int = 25): List<ServerHomeRow> = coroutineScope {
        // Reset at the start of every refresh.
        lastLoadDiagnostic = null
        authFailedServers = emptyList()
        val servers = enabledServers()
        if (servers.isEmpty()) return@coroutineScope emptyList()
        // At most three servers are loaded at the same time.
        val semaphore = Semaphore(permits = 3)
        // The parallel server jobs and the per-server helper all write to errors and authFails, so
        // every write to them goes through synchronized.
        val errors = ArrayList<String>()
        val authFails = ArrayList<MediaServerConfig>()
        // This one semaphore is shared by the loads of all servers, not created once per server.
        val sectionSemaphore = Semaphore(permits = 4)
        val jobs = servers.map { server ->
            async {
                semaphore.withPermit {
                    try {
                        loadHomeRowsPerServer(server, this@ServerRepository, authFails, errors, sectionSemaphore, initialLimit)
                    } catch (e: Exception) {
                        // A missing exception message is recorded as "unavailable", so every
                        // failed server still leaves a line in errors.
                        synchronized(errors) { errors += "${server.name}: ${e.message ?: "unavailable"}" }
                        if (isAuthFailure(server, e.message)) {
                            synchronized(authFails) { authFails += server }
                        }
                        // A failed server adds no rows, and the remaining servers keep loading.
                        emptyList<ServerHomeRow>()
                    }
                }
            }
        }
        val perServerRows = jobs.awaitAll()
        // The list is published only after all jobs have finished, so readers never see a partial
        // list from this refresh.
        authFailedServers = synchronized(authFails) { authFails.toList() }
        val rawRows = perServerRows.flatten()
        // Apply the user's saved library order and hidden libraries.
        val cfgPrefs = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        // The active profile is read straight from the "profile_prefs" preferences and falls back
        // to "Default".
        val profile = cfgPrefs.getString("active_profile", "Default") ?: "Default"
        val orderStore = ProfileSourceOrderStore(context)
        // Both the saved keys and the row keys are normalized before comparison, so a key saved in
        // another form still hides its row.
        val disabledKeys = orderStore.loadList(profile, "server_disabled_catalogs")
            .map { CatalogOrderMerger.normalizeCatalogKey(it) }
            .toSet()
        val orderedKeys = orderStore.loadList(profile, "server_catalog_order")
        val visibleRows = if (disabledKeys.isEmpty()) rawRows
        else rawRows.filter { CatalogOrderMerger.normalizeCatalogKey(it.key) !in disabledKeys }
        // If rows exist but all are hidden, the diagnostic suggests reordering. Otherwise it joins
        // the collected errors, or stays null when there were none.
        if (visibleRows.isEmpty()) {
            lastLoadDiagnostic =
                if (rawRows.isNotEmpty()) "All server libraries are currently hidden. Open 'Reorder Libraries' to show them."
                else errors.takeIf { it.isNotEmpty() }?.joinToString("\n")
        }
        if (orderedKeys.isNotEmpty()) {
            val orderable = visibleRows.map { OrderableCatalog(it.key, it.server.id) }
            // mergeOrder combines the saved order with the rows present now. Rows are then looked
            // up by normalized key, and mapNotNull drops any merged key that matches no visible
            // row.
            val orderedKeyList = CatalogOrderMerger.mergeOrder(orderedKeys, orderable)
            val byNormKey = visibleRows.associateBy { CatalogOrderMerger.normalizeCatalogKey(it.key) }
            orderedKeyList.mapNotNull { byNormKey[CatalogOrderMerger.normalizeCatalogKey(it)] }
        } else visibleRows
    }

    suspend fun fetchSectionPage(
        server: MediaServerConfig,
        parentId: String,
        sectionType: String,
        startIndex: Int,
        limit: Int = 60,
        onBatch: ((Int) -> Unit)? = null,
    ): List<MetaPreview> {
        // The two clients take paging arguments in different orders: Plex takes limit before
        // startIndex.
        val best = when (server.type) {
            ServerType.JELLYFIN, ServerType.EMBY ->
                jellyfinEmbyClient.getLibraryItems(server, parentId, sectionType, startIndex, limit, onBatch)
            ServerType.PLEX ->
                plexClient.getLibraryItems(server, parentId, sectionType, limit, startIndex, onBatch)
        }
        // Every page returned here is cached, even when it is empty.
        rememberServerItems(server.id, best)
        return best
    }

    /**
     * Fetches one page of a server discover catalog, optionally filtered by genre.
     */
    suspend fun fetchDiscoverPage(
        catalog: AddonRepository.DiscoverCatalog,
        genre: String?,
        startIndex: Int = 0,
    ): List<MetaPreview> {
        // For server catalogs, addonUrl holds the server id that store.getById expects.
        val server = store.getById(catalog.addonUrl) ?: return emptyList()
        // A genre filter runs locally after the fetch and removes items, so twice as many items
        // are requested when a genre is given.
        val limit = if (genre != null && genre.isNotBlank()) 120 else 60
        val items = fetchSectionPage(
            server = server,
            parentId = catalog.catalogId,
            sectionType = catalog.type,
            startIndex = startIndex,
            limit = limit,
        )
        if (genre.isNullOrBlank()) return items
        // Only include items that actually have matching genre data. "Science Fiction"
        // also matches genres containing "Sci-Fi".
        return items.filter { item ->
            item.genres?.any { g ->
                g.contains(genre, ignoreCase = true) ||
                (genre.equals("Science Fiction", ignoreCase = true) && g.contains("Sci-Fi", ignoreCase = true))
            } == true
        }
    }

    // key is what loadHomeRows uses to hide and order rows. totalCount defaults to the number of
    // items loaded.
    data class ServerHomeRow(
        val key: String,
        val server: MediaServerConfig,
        val sectionId: String,
        val title: String,
        val type: String,
        val items: List<MetaPreview>,
        val totalCount: Int = items.size,
    )

    suspend fun discoverCatalogs(): List<AddonRepository.DiscoverCatalog> = coroutineScope {
        val servers = enabledServers()
        if (servers.isEmpty()) return@coroutineScope emptyList()

        val fallbackGenres = listOf(
            "Action", "Adventure", "Animation", "Comedy", "Crime", "Documentary",
            "Drama", "Family", "Fantasy", "History", "Horror", "Music", "Mystery",
            "Romance", "Science Fiction", "Thriller", "War", "Western"
        )
        /**
         * All servers run at the same time with no semaphore. A server that throws adds no
         * catalogs and does not stop the others.
         */
        val perServer = servers.map { server ->
            async {
                try {
                    discoverCatalogsPerServer(server, this@ServerRepository, fallbackGenres)
                } catch (e: Exception) {
                    emptyList<AddonRepository.DiscoverCatalog>()
                }
            }
        }
        perServer.awaitAll().flatten()
    }

    // Only servers exclusive to the active profile are pulled, so one profile's server progress
    // does not leak into another profile's resume list.
    suspend fun pullRemoteContinueWatchingToLocal(): Unit = coroutineScope {
        val servers = enabledServers()
            .filter { isServerExclusiveToActiveProfile(it.id) }
        if (servers.isEmpty()) return@coroutineScope
        val resumeDao = AppDatabase.getInstance(context).resumeDao()

        // Each batch entry pairs a preview with its playback state, which is unpacked below as
        // item and ticks.
        val allBatches = servers.map { server ->
            async {
                pullRemoteContinueWatchingBatch(server, this@ServerRepository)
            }
        }.awaitAll().flatten()

        for ((item, ticks) in allBatches) {
            val isSeries = item.type == "series"
            // This returns null for ids that are not episode ids, which leaves season, episode and
            // episode title empty for movies.
            val epIds = ServerIdCodec.decodeEpisodeId(item.id)
            val season = epIds?.season
            val episode = epIds?.episode
            val streamTitle = if (epIds == null) item.name else {
                // The part after the last " · " is kept. For a name like "Show · S1E2 — Pilot",
                // the stream title is "S1E2 — Pilot" and the episode title read below is "Pilot".
                item.name.split(" · ").lastOrNull()?.trim().let {
                    if (it.isNullOrBlank()) item.name else it
                }
            }
            val epTitle = epIds?.let {
                item.name.substringAfter(" — ", "").trim().takeIf { t -> t.isNotBlank() }
            }
            val metaLine = AddonMetaFormat.continueWatchingMetaLine(
                season,
                episode,
                epTitle,
                streamTitle,
                item.genres,
                item.runtime,
                item.year,
                item.released,
            )
            // At most six cast names and three director names are kept. An empty list gives a null
            // line, not an empty label.
            val castLine = item.castNames.take(6).takeIf { it.isNotEmpty() }
                ?.let { "Cast: " + it.joinToString(", ") }
            val directorLine = item.directorNames.take(3).takeIf { it.isNotEmpty() }
                ?.let { "Director: " + it.joinToString(", ") }
            val contentId = if (isSeries) "addon_series_${item.id}" else "addon_movie_${item.id}"
            val existingBefore = resumeDao.getResumePoint(contentId)
            // Milliseconds are converted to seconds, with a floor of 1 so that a zero timestamp
            // still sorts after nothing.
            val updUnix = (ticks.lastPlayedEpochMs / 1000L).coerceAtLeast(1L)
            // Keep a local resume that is newer than (or within 10 s of) the server record.
            val localBeatsRemote = existingBefore != null &&
                updUnix <= existingBefore.updatedAtUnix + 10L
            if (localBeatsRemote) {
                continue
            }
            val row = ResumePlaybackEntity(
                contentId = contentId,
                title = streamTitle,
                positionMs = ticks.positionMs,
                durationMs = ticks.durationMs,
                updatedAtUnix = maxOf(updUnix, existingBefore?.updatedAtUnix ?: 1L),
                streamUrl = "",
                posterUrl = item.poster,
                backgroundUrl = item.background,
                rating = item.imdbRating,
                meta = metaLine,
                cast = castLine,
                director = directorLine,
                synopsis = item.description,
                season = season,
                episodeNum = episode,
                episodeThumbnailUrl = epIds?.let { item.background ?: item.poster },
                contentType = if (isSeries) "series" else "movie",
                addonType = item.type,
                addonId = item.id,
                episodeTitle = epTitle,
            )
            resumeDao.upsert(row)
        }
    }

    // Ids that are not server ids are ignored. An id that fails to decode, or names an unknown
    // server, returns silently without reporting.
    suspend fun pushPlaybackProgress(
        id: String,
        positionMs: Long,
        durationMs: Long,
        pause: Boolean = false,
        stop: Boolean = false,
    ) {
        if (!ServerIdCodec.isServerId(id)) return
        val decodedEpisode = ServerIdCodec.decodeEpisodeId(id)
        val serverId: String
        val itemId: String
        // The episode form is tried first, so an episode id reports against the episode item
        // rather than the series.
        if (decodedEpisode != null) {
            serverId = decodedEpisode.serverId
            itemId = decodedEpisode.episodeItemId
        } else {
            val base = ServerIdCodec.decodeItemId(id) ?: return
            serverId = base.serverId
            itemId = base.itemId
        }
        val server = store.getById(serverId) ?: return
        when (server.type) {
            ServerType.JELLYFIN, ServerType.EMBY ->
                jellyfinEmbyClient.reportProgress(itemId, positionMs, durationMs, stop, pause, server)
            ServerType.PLEX ->
                plexClient.reportProgress(server, itemId, positionMs, durationMs, pause, stop)
        }
    }

    // Resolves the id the same way as pushPlaybackProgress, then marks the item watched or
    // unwatched on its server.
    suspend fun pushWatchedStatus(id: String, watched: Boolean) {
        if (!ServerIdCodec.isServerId(id)) return
        val decodedEpisode = ServerIdCodec.decodeEpisodeId(id)
        val serverId: String
        val itemId: String
        if (decodedEpisode != null) {
            serverId = decodedEpisode.serverId
            itemId = decodedEpisode.episodeItemId
        } else {
            val base = ServerIdCodec.decodeItemId(id) ?: return
            serverId = base.serverId
            itemId = base.itemId
        }
        val server = store.getById(serverId) ?: return
        when (server.type) {
            ServerType.JELLYFIN, ServerType.EMBY ->
                jellyfinEmbyClient.setWatched(server, itemId, watched)
            ServerType.PLEX ->
                plexClient.setWatched(server, itemId, watched)
        }
    }

    // Ids that do not decode, or name an unknown server, give an empty list.
    suspend fun streams(type: String, id: String): List<AddonRepository.StreamBatch> {
        val decodedEpisode = ServerIdCodec.decodeEpisodeId(id)
        val serverId: String
        val itemId: String
        if (decodedEpisode != null) {
            serverId = decodedEpisode.serverId
            itemId = decodedEpisode.episodeItemId
        } else {
            val base = ServerIdCodec.decodeItemId(id) ?: return emptyList()
            serverId = base.serverId
            itemId = base.itemId
        }
        val server = store.getById(serverId) ?: return emptyList()
        val streams = when (server.type) {
            ServerType.JELLYFIN, ServerType.EMBY -> jellyfinEmbyClient.getStreamsForItem(itemId, server)
            ServerType.PLEX -> plexClient.getStreamsForItem(server, itemId)
        }
        // All streams from one server go into a single batch keyed "server_<id>" and labelled with
        // the server name.
        return if (streams.isEmpty()) emptyList() else listOf(
            AddonRepository.StreamBatch("server_${server.id}", server.name, streams),
        )
    }

    // syncSeries is passed to the client and also controls the local episode-progress sync below.
    suspend fun meta(type: String, id: String, syncSeries: Boolean = true): MetaDetail? {
        val decoded = ServerIdCodec.decodeItemId(id) ?: return null
        val server = store.getById(decoded.serverId) ?: return null
        val best = when (server.type) {
            ServerType.JELLYFIN, ServerType.EMBY ->
                jellyfinEmbyClient.getMetaDetail(server, decoded.itemId, type, syncSeries)
            ServerType.PLEX ->
                plexClient.getMetaDetail(server, decoded.itemId, type, syncSeries)
        }
        if (best != null && syncSeries && best.type == "series") {
            // Sync failures are caught so the metadata is still returned.
            runCatching {
                syncSeriesProgressFromServer(server, decoded.itemId, best)
            }
        }
        return best
    }

    // Writes server episode states for a series into the local resume database, using the
    // already-loaded show detail for titles and artwork.
    private suspend fun syncSeriesProgressFromServer(
        server: MediaServerConfig,
        seriesItemId: String,
        showDetail: MetaDetail,
    ) {
        // Only apply server progress locally if this server is exclusively assigned
        // to the active profile.
        if (!isServerExclusiveToActiveProfile(server.id)) return

        val progress = when (server.type) {
            ServerType.JELLYFIN, ServerType.EMBY ->
                jellyfinEmbyClient.getSeriesEpisodeStates(server, seriesItemId)
            ServerType.PLEX ->
                plexClient.getSeriesEpisodeStates(server, seriesItemId)
        }
        if (progress.isEmpty()) return

        val resumeDao = AppDatabase.getInstance(context).resumeDao()
        // Episodes are matched to server states by video id, which is compared with each episode's
        // item id.
        val existingBySeriesVideoId = showDetail.videos.orEmpty().associateBy { it.id }
        // Existing rows are fetched by the show-id prefix and then indexed by contentId for the
        // per-episode lookups below.
        val allExistingRows = resumeDao
            .getAllByPrefix("addon_series_${showDetail.id}:")
            .associateBy { it.contentId }

        val rowsToUpsert = progress.mapNotNull { (episodeItemId, state) ->
            val contentId = "addon_series_$episodeItemId"
            val existing = allExistingRows[contentId]
            val video = existingBySeriesVideoId[episodeItemId]

            // With a matched video, the title reads like "Show · S1E2 — Pilot". Without one, it is
            // just the show name.
            val itemName = if (video != null) {
                val titleSuffix = if (!video.title.isNullOrBlank()) " — ${video.title}" else ""
                "${showDetail.name} · S${video.season}E${video.episode}$titleSuffix"
            } else showDetail.name

            // A played episode is stored at its full length so it reads as finished.
            val serverPositionMs = if (state.played) state.durationMs.coerceAtLeast(1_000L) else state.positionMs
            // The duration is never smaller than the position and never below 1 s. For example, a
            // played episode with durationMs 0 is stored as position 1000 and duration 1000.
            val safeServerDurationMs = state.durationMs.coerceAtLeast(serverPositionMs.coerceAtLeast(1_000L))
            // A missing last-played time becomes 1, so an existing row's newer timestamp wins in
            // maxOf below.
            val serverUpdatedUnix = if (state.lastPlayedEpochMs > 0L) state.lastPlayedEpochMs / 1000L else 1L

            // An existing local row is only replaced when the server reports the episode as
            // played and the local row is not already at 90% or more.
            if (existing != null) {
                // An episode with no local row is inserted whether or not it was played. An
                // existing row is only overwritten when the server says the episode was played.
                if (!state.played) return@mapNotNull null
                // For example, a local row at 5,400,000 of 6,000,000 ms is at 90%, so it is kept.
                // Rows with zero duration skip this test.
                if (existing.durationMs > 0L && existing.positionMs * 100 / existing.durationMs >= 90L) {
                    return@mapNotNull null
                }
            }

            ResumePlaybackEntity(
                contentId = contentId,
                title = itemName,
                positionMs = serverPositionMs,
                durationMs = safeServerDurationMs,
                updatedAtUnix = maxOf(serverUpdatedUnix, existing?.updatedAtUnix ?: 1L),
                streamUrl = existing?.streamUrl.orEmpty(),
                posterUrl = video?.thumbnail ?: showDetail.poster,
                backgroundUrl = showDetail.background,
                rating = showDetail.imdbRating,
                synopsis = video?.overview ?: showDetail.description,
                season = video?.season,
                episodeNum = video?.episode,
                episodeThumbnailUrl = video?.thumbnail,
                contentType = "series",
                addonType = "series",
                addonId = episodeItemId,
                episodeTitle = video?.title,
            )
        }
        if (rowsToUpsert.isEmpty()) return
        // All qualifying episodes are written in one call.
        resumeDao.upsertAll(rowsToUpsert)
    }
}
