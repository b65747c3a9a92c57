/*
 * Talks to a Plex media server over HTTP and turns its JSON or XML replies into the app's library
 * sections, catalog previews and episode lists. Every request is built by buildRequest with the
 * token and client headers. executeGetWithFailover tries the configured base URL and then each
 * extra candidate, and reports a working alternative through the constructor callback.
 * getLibraries records a per-server diagnostic in lastErrors, which callers read back with
 * lastError. Episode fetches also collect watched and resume states into a small cache shared by
 * all instances and keyed by server and series, and a later takeCachedEpisodeStates call removes
 * that entry.
 */
package tv.mitalin.iptv.server

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.MetaVideo
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * An instance holds only the last-error map; the HTTP client and the episode-state cache live in
 * the companion and are shared by all instances. onWorkingUrlResolved receives the server id and
 * the fallback base URL whenever a non-primary candidate answers successfully.
 */
class PlexClient(
    private val onWorkingUrlResolved: ((serverId: String, workingUrl: String) -> Unit)? = null,
) {
    /**
     * Outcome of one failover GET. On success, body and activeBaseUrl are set together. On 401/403
     * or an unusable token, authError is set with a message. When no candidate succeeded, or none
     * is configured, only diagnosticError is set.
     */
    data class CallResult(
        val body: String? = null,
        val activeBaseUrl: String? = null,
        val authError: Boolean = false,
        val diagnosticError: String? = null,
    )

    /**
     * Last failure message per server, keyed by server id. It is a concurrent map because the
     * suspend methods run on IO threads. getLibraries clears its entry first, and only recordError
     * fills it.
     */
    private val lastErrors = ConcurrentHashMap<String, String>()

    internal fun buildRequest(
        url: String,
        config: MediaServerConfig,
    ): Request {
        val builder = Request.Builder()
        builder.url(url)
        builder.header("Accept", "application/json")
        builder.header("X-Plex-Token", config.accessToken)
        /**
         * The client identifier is derived from the config id, so each configured server presents
         * a stable, distinct identity.
         */
        builder.header("X-Plex-Client-Identifier", "Brightwave_${config.id}")
        builder.header("X-Plex-Product", "Brightwave Player")
        builder.header("X-Plex-Version", "0.10.33")
        builder.header("X-Plex-Platform", "Android")
        /**
         * Build.MODEL is wrapped in runCatching and falls back to "Android" when reading it throws
         * or yields null or blank.
         */
        builder.header("X-Plex-Device", runCatching { Build.MODEL }.getOrNull().orEmpty().ifBlank { "Android" })
        builder.get()
        return builder.build()
    }

    private fun clearError(serverId: String) {
        lastErrors.remove(serverId)
    }

    private fun recordError(serverId: String, message: String) {
        // Blank ids or messages are ignored, so an empty string never creates or overwrites an
        // entry.
        if (serverId.isBlank() || message.isBlank()) return
        lastErrors[serverId] = message
    }

    /**
     * Returns the message from the latest getLibraries that found no sections for this server, or
     * null if that call succeeded or nothing was recorded.
     */
    fun lastError(serverId: String): String? = lastErrors[serverId]

    internal fun effectiveBaseConfig(config: MediaServerConfig, url: String?): MediaServerConfig {
        val base = url?.trim()?.trimEnd('/')
        if (base.isNullOrBlank() || base.equals(config.baseUrl.trimEnd('/'), ignoreCase = true)) {
            return config
        }
        return config.copy(baseUrl = base)
    }

    internal fun executeGetWithFailover(
        config: MediaServerConfig,
        path: String,
    ): CallResult {
        // A blank token, or one still carrying the "enc:" prefix, cannot be sent to the server.
        if (config.accessToken.isBlank() || config.accessToken.startsWith("enc:")) {
            return CallResult(
                authError = true,
                diagnosticError = "${config.name}: Plex token is missing or unreadable — sign in again under Manage Servers.",
            )
        }
        val candidates = (listOf(config.baseUrl) + config.safeCandidateUrls)
            .mapNotNull { it.trim().trimEnd('/').takeIf(String::isNotBlank) }
            .distinct()
        if (candidates.isEmpty()) {
            return CallResult(diagnosticError = "${config.name}: no server URL configured.")
        }
        // Ensures exactly one slash joins base and path: "library/sections" becomes
        // "/library/sections".
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        var lastError = "Unable to connect to ${config.name}"
        // Try each candidate base URL in turn; the first successful one is reported back.
        for (base in candidates) {
            val url = "$base$normalizedPath"
            try {
                // The building of the request sits inside the try, so an invalid URL on one
                // candidate only moves on to the next. use closes the response on every path,
                // including the early returns.
                http.newCall(buildRequest(url, config)).execute().use { resp ->
                    if (resp.code == 401 || resp.code == 403) {
                        // An auth failure returns at once: the remaining candidates are not tried,
                        // and the caller gets authError instead of a generic connection message.
                        return CallResult(
                            authError = true,
                            diagnosticError = "${config.name}: authentication failed (HTTP ${resp.code}) — sign in again or update X-Plex-Token.",
                        )
                    }
                    if (resp.isSuccessful) {
                        // The body must be read here, before use closes the response.
                        val body = resp.body?.string()
                        // The callback fires only when a fallback URL succeeded; a success on the
                        // primary URL triggers nothing.
                        if (!base.equals(config.baseUrl.trimEnd('/'), ignoreCase = true)) {
                            onWorkingUrlResolved?.invoke(config.id, base)
                        }
                        return CallResult(body = body, activeBaseUrl = base)
                    }
                    // Non-auth HTTP errors and exceptions only update the message before the next
                    // candidate is tried, so the caller sees the failure of the last candidate.
                    lastError = "${config.name}: HTTP ${resp.code} from Plex server"
                }
            } catch (e: Exception) {
                lastError = "${config.name}: unreachable (${e.javaClass.simpleName})"
            }
        }
        return CallResult(diagnosticError = lastError)
    }

    /**
     * Relative Plex paths become absolute on config.baseUrl with the URL-encoded token appended,
     * joined by "&" if the path already has a query and by "?" otherwise. Absolute http(s) URLs
     * are returned untouched, without a token.
     */
    internal fun resolvePlexImageUrl(config: MediaServerConfig, url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url
        }
        val separator = if (url.contains("?")) "&" else "?"
        return "${config.baseUrl}$url${separator}X-Plex-Token=${URLEncoder.encode(config.accessToken, "UTF-8")}"
    }

    suspend fun search(config: MediaServerConfig, query: String): List<MetaPreview> =
        withContext(Dispatchers.IO) {
            searchBody(query, config, this)
        }

    /** Connectivity probe: succeeds when the server answers /library/sections with the given token. */
    suspend fun verifyServer(url: String, token: String, name: String = ""): Result<MediaServerConfig> =
        withContext(Dispatchers.IO) {
            verifyServerBody(url, token, name)
        }

    suspend fun getLibraries(config: MediaServerConfig): List<ServerLibrarySection> =
        withContext(Dispatchers.IO) {
            // Clearing first means a stale message from an earlier attempt cannot survive a
            // successful load.
            clearError(config.id)

            val sectionsResult = executeGetWithFailover(config, "/library/sections")
            // An auth error skips the providers fallback, because that request would carry the
            // same rejected token.
            if (sectionsResult.authError) {
                sectionsResult.diagnosticError?.let { recordError(config.id, it) }
                return@withContext emptyList()
            }
            val sections = sectionsResult.body?.let { parseLibrariesResponse(it) } ?: emptyList()
            if (sections.isNotEmpty()) return@withContext sections

            // This second source is tried when /library/sections yielded no movie or show
            // sections, whether the request failed, the reply was empty or it could not be parsed.
            val providersResult = executeGetWithFailover(config, "/media/providers")
            if (providersResult.authError) {
                providersResult.diagnosticError?.let { recordError(config.id, it) }
                return@withContext emptyList()
            }
            val providerSections = providersResult.body?.let { parseMediaProvidersResponse(it) } ?: emptyList()
            if (providerSections.isNotEmpty()) return@withContext providerSections

            // If neither request produced a body, the providers error is preferred because it came
            // from the later attempt. If a body came back but parsed to nothing, the server was
            // reachable, and the message says so.
            val message = when {
                sectionsResult.body == null && providersResult.body == null ->
                    providersResult.diagnosticError
                        ?: sectionsResult.diagnosticError
                        ?: "${config.name}: unable to load libraries."
                else -> "${config.name}: connected, but 0 Movie or TV Show libraries were returned."
            }
            recordError(config.id, message)
            emptyList()
        }

    /**
     * Accepts XML, detected by a leading "<", or JSON. The total count goes to onTotal before any
     * items are built, and only when it is non-negative; in XML, totalSize wins over size.
     */
    internal fun parseLibraryItemsResponse(
        config: MediaServerConfig,
        body: String,
        type: String,
        onTotal: ((Int) -> Unit)?,
    ): List<MetaPreview> {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return emptyList()
        return if (trimmed.startsWith("<")) {
            val doc = PlexAuthClient.parseXmlDocument(trimmed) ?: return emptyList()
            val total = doc.documentElement?.getAttribute("totalSize")?.toIntOrNull()
                ?: doc.documentElement?.getAttribute("size")?.toIntOrNull()
            if (total != null && total >= 0) onTotal?.invoke(total)

            // Video and Directory elements are gathered in two passes, so all Video items come
            // before Directory items whatever the document order. getElementsByTagName also
            // matches nested descendants.
            listOf("Video", "Directory").flatMap { tag ->
                val nodes = doc.getElementsByTagName(tag)
                (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.mapNotNull { el ->
                    val ratingKey = el.getAttribute("ratingKey").trim()
                    if (ratingKey.isBlank()) return@mapNotNull null
                    // The element's own type overrides the caller's: "show" maps to series,
                    // "movie" stays movie, and anything else keeps the type passed in.
                    val itemType = when (el.getAttribute("type").lowercase(java.util.Locale.US)) {
                        "show" -> "series"
                        "movie" -> "movie"
                        else -> type
                    }
                    // XML previews carry fewer fields than the JSON path: no rating, genres, cast,
                    // director or runtime.
                    MetaPreview(
                        id = ServerIdCodec.encodeItemId(config.id, ratingKey),
                        type = itemType,
                        name = el.getAttribute("title").trim().ifBlank { "Untitled" },
                        poster = el.getAttribute("thumb").trim().takeIf(String::isNotBlank)
                            ?.let { resolvePlexImageUrl(config, it) },
                        background = el.getAttribute("art").trim().takeIf(String::isNotBlank)
                            ?.let { resolvePlexImageUrl(config, it) },
                        description = el.getAttribute("summary").trim().takeIf(String::isNotBlank),
                        releaseInfo = el.getAttribute("year").trim().takeIf(String::isNotBlank),
                    )
                }
            }
        } else {
            val container = JSONObject(trimmed).optJSONObject("MediaContainer")
            // Without a MediaContainer, total is -1 so nothing is reported, and the empty fallback
            // array below gives an empty result.
            val total = container?.optInt("totalSize", -1) ?: -1
            if (total >= 0) onTotal?.invoke(total)

            val metadata = container
                ?.optJSONArray("Metadata")
                ?: JSONArray()
            buildList(metadata.length()) {
                for (i in 0 until metadata.length()) {
                    // Entries that are not objects, or that parseMetaPreview rejects for lacking a
                    // ratingKey, are skipped.
                    val obj = metadata.optJSONObject(i) ?: continue
                    parseMetaPreview(config, obj, type)?.let(::add)
                }
            }
        }
    }

    internal fun parseMetaPreview(config: MediaServerConfig, obj: JSONObject, type: String): MetaPreview? {
        // Without a ratingKey there is no way to build the item id, so the entry is dropped.
        val ratingKey = obj.optString("ratingKey").takeIf(String::isNotBlank) ?: return null
        val name = obj.optString("title").ifBlank { "Untitled" }
        val id = ServerIdCodec.encodeItemId(config.id, ratingKey)
        // A year of 0 or an absent year yields null rather than "0".
        val year = obj.optInt("year", 0).takeIf { it > 0 }?.toString()
        // audienceRating wins over rating; NaN marks "neither present".
        val rating = obj.optDouble("audienceRating", obj.optDouble("rating", Double.NaN))
        // Only positive ratings are kept. They are formatted with one decimal in the US locale so
        // the separator is a dot: 7.84 becomes "7.8".
        val imdbRating = if (!rating.isNaN() && rating > 0.0) String.format(Locale.US, "%.1f", rating) else null
        val duration = obj.optLong("duration", 0L)
        // Duration is read in milliseconds and truncated to whole minutes with a floor of 1:
        // 90_000 gives "1 min", and 30_000 also gives "1 min".
        val runtime = if (duration > 0L) "${(duration / 60_000L).coerceAtLeast(1L)} min" else null

        // genres is always passed as a list, possibly empty, while cast and director become null
        // when empty.
        val genres = ArrayList<String>()
        obj.optJSONArray("Genre")?.let { array ->
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.optString("tag")?.takeIf(String::isNotBlank)?.let(genres::add)
            }
        }
        val directors = ArrayList<String>()
        obj.optJSONArray("Director")?.let { array ->
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.optString("tag")?.takeIf(String::isNotBlank)?.let(directors::add)
            }
        }
        // Only the first 15 cast members are kept.
        val cast = ArrayList<String>()
        obj.optJSONArray("Role")?.let { array ->
            for (i in 0 until array.length()) {
                // The check runs before each add, so blank or non-object entries do not use up any
                // of the 15 slots.
                if (cast.size >= 15) break
                array.optJSONObject(i)?.optString("tag")?.takeIf(String::isNotBlank)?.let(cast::add)
            }
        }

        return MetaPreview(
            id = id,
            type = type,
            name = name,
            poster = obj.optString("thumb").takeIf(String::isNotBlank)?.let { resolvePlexImageUrl(config, it) },
            background = obj.optString("art").takeIf(String::isNotBlank)?.let { resolvePlexImageUrl(config, it) },
            description = obj.optString("summary").takeIf(String::isNotBlank),
            releaseInfo = year,
            imdbRating = imdbRating,
            genres = genres,
            cast = cast.takeIf { it.isNotEmpty() },
            director = directors.takeIf { it.isNotEmpty() },
            runtime = runtime,
        )
    }

    /**
     * Requests allLeaves for the series on config.baseUrl only, without candidate failover. It
     * returns an empty list on a non-success status, a missing body or any exception caught by
     * runCatching. As a side effect it replaces the shared cache entry for this series with the
     * collected watch states.
     */
    internal fun fetchSeriesEpisodes(config: MediaServerConfig, seriesRatingKey: String): List<MetaVideo> =
        runCatching {
            // The rating key is URL-encoded so any character in it stays inside a single path
            // segment.
            val url = config.baseUrl + "/library/metadata/" + URLEncoder.encode(seriesRatingKey, "UTF-8") + "/allLeaves"
            val body = http.newCall(buildRequest(url, config)).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string() else null
            } ?: return emptyList()
            val metadata = JSONObject(body).optJSONObject("MediaContainer")?.optJSONArray("Metadata") ?: JSONArray()
            val videos = ArrayList<MetaVideo>(metadata.length())
            val states = ArrayList<Pair<String, ServerUserItemData>>()
            for (i in 0 until metadata.length()) {
                val obj = metadata.optJSONObject(i) ?: continue
                val ratingKey = obj.optString("ratingKey").takeIf(String::isNotBlank) ?: continue
                // A missing parentIndex defaults to season 1, and a missing index to the 1-based
                // array position: a third entry without an index becomes episode 3.
                val season = obj.optInt("parentIndex", 1)
                val episode = obj.optInt("index", i + 1)
                val title = obj.optString("title").ifBlank { "Episode $episode" }
                val overview = obj.optString("summary").takeIf(String::isNotBlank)
                val released = obj.optString("originallyAvailableAt").takeIf(String::isNotBlank)
                val duration = obj.optLong("duration", 0L)
                // Same minute rounding as parseMetaPreview, but with an "m" suffix.
                val runtime = if (duration > 0L) "${(duration / 60_000L).coerceAtLeast(1L)}m" else null
                val thumbnail = obj.optString("thumb").takeIf(String::isNotBlank)?.let { resolvePlexImageUrl(config, it) }
                val episodeId = ServerIdCodec.encodeEpisodeId(config.id, seriesRatingKey, season, episode, ratingKey)

                // Only episodes that were watched or partially played get a state entry.
                val viewOffset = obj.optLong("viewOffset", 0L)
                // Watched means played at least once and not part-way through. viewCount 2 with
                // viewOffset 0 counts as watched; viewCount 2 with viewOffset 60_000 counts as in
                // progress.
                val watched = obj.optInt("viewCount", 0) > 0 && viewOffset <= 0L
                if (watched || viewOffset > 0L) {
                    // total never falls below the stored position. An in-progress item with no
                    // duration gets viewOffset + 1000, so an offset of 60_000 gives 61_000; a
                    // watched item gets at least 1.
                    val total = maxOf(duration, if (watched) 1L else viewOffset + 1000L)
                    val lastViewedAt = obj.optLong("lastViewedAt", 0L)
                    // lastViewedAt is scaled by 1000 into milliseconds; 0 stands for unknown.
                    val lastPlayed = if (lastViewedAt > 0L) lastViewedAt * 1000L else 0L
                    states.add(episodeId to ServerUserItemData(ratingKey, viewOffset, total, watched, lastPlayed))
                }
                videos.add(
                    MetaVideo(
                        id = episodeId,
                        title = title,
                        season = season,
                        episode = episode,
                        released = released,
                        overview = overview,
                        thumbnail = thumbnail,
                        runtime = runtime,
                    ),
                )
            }
            // The entry is stored even when states is empty, so a later take returns an empty list
            // rather than states left over from an earlier fetch of the same series.
            putCachedEpisodeStates("${config.id}|$seriesRatingKey", states)
            videos
        }.getOrDefault(emptyList())

    suspend fun reportProgress(
        config: MediaServerConfig,
        id: String,
        positionMs: Long,
        durationMs: Long,
        paused: Boolean = false,
        stopped: Boolean = false,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        reportProgressBody(stopped, paused, durationMs, positionMs, config, id)
    }

    suspend fun setWatched(config: MediaServerConfig, id: String, watched: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            setWatchedBody(watched, config, id)
        }

    companion object {
        /**
         * Created once, on first access, by PlexClientHttp, and shared by every PlexClient
         * instance and every request path here.
         */
        internal val http by lazy(PlexClientHttp)

        // Episode watched-states from the last allLeaves fetch, keyed "serverId|seriesRatingKey".
        // Access-ordered and capped at 16 entries.
        private val cachedEpisodeStates = object : LinkedHashMap<String, List<Pair<String, ServerUserItemData>>>(
            16, 0.75f, true,
        ) {
            // Called after each insert. Returning true once the size reaches 17 drops the least
            // recently accessed series.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, List<Pair<String, ServerUserItemData>>>?,
            ): Boolean = size > 16
        }

        /**
         * Both accessors lock on the companion object. LinkedHashMap is not thread-safe, and with
         * access ordering even reads reorder it.
         */
        @Synchronized
        private fun putCachedEpisodeStates(cacheKey: String, states: List<Pair<String, ServerUserItemData>>) {
            cachedEpisodeStates[cacheKey] = states
        }

        /** Removes and returns the cached episode states for [cacheKey]. */
        @Synchronized
        internal fun takeCachedEpisodeStates(cacheKey: String): List<Pair<String, ServerUserItemData>>? =
            cachedEpisodeStates.remove(cacheKey)

        /**
         * Only movie and show libraries are mapped; every other value gives null, and the parsers
         * below drop such entries.
         */
        private fun mapPlexSectionType(value: String?): String? =
            when (value?.trim()?.lowercase(java.util.Locale.US)) {
                "movie" -> "movie"
                "show" -> "series"
                else -> null
            }

        // Plex returns either an array or a single object for repeated elements.
        private fun JSONObject.optJsonObjects(key: String): List<JSONObject> {
            val array = optJSONArray(key)
            if (array != null) {
                val list = ArrayList<JSONObject>(array.length())
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let(list::add)
                }
                return list
            }
            // A single object is wrapped in a one-element list; a missing key or a non-object
            // value gives an empty list.
            val single = optJSONObject(key)
            if (single != null) return listOf(single)
            return emptyList()
        }

        /**
         * Parses /library/sections replies into sections identified by the Plex section key. A
         * Directory needs a non-blank key, a non-blank title and a supported type. Entries
         * repeating the same id and type are kept once, and the first one wins.
         */
        internal fun parseLibrariesResponse(body: String): List<ServerLibrarySection> {
            val trimmed = body.trim()
            if (trimmed.isEmpty()) return emptyList()
            return if (trimmed.startsWith("<")) {
                val doc = PlexAuthClient.parseXmlDocument(trimmed) ?: return emptyList()
                val nodes = doc.getElementsByTagName("Directory")
                (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.mapNotNull { el ->
                    val key = el.getAttribute("key").trim()
                    val title = el.getAttribute("title").trim()
                    val type = mapPlexSectionType(el.getAttribute("type")) ?: return@mapNotNull null
                    if (key.isBlank() || title.isBlank()) null
                    else ServerLibrarySection(id = key, name = title, type = type)
                }.distinctBy { "${it.id}_${it.type}" }
            } else {
                // Malformed JSON is caught here and yields an empty list, which leads getLibraries
                // on to /media/providers.
                runCatching {
                    val container = JSONObject(trimmed).optJSONObject("MediaContainer")
                        ?: return@runCatching emptyList()
                    container.optJsonObjects("Directory").mapNotNull { obj ->
                        val key = obj.optString("key").trim()
                        val title = obj.optString("title").trim()
                        val type = mapPlexSectionType(obj.optString("type")) ?: return@mapNotNull null
                        if (key.isBlank() || title.isBlank()) null
                        else ServerLibrarySection(id = key, name = title, type = type)
                    }.distinctBy { "${it.id}_${it.type}" }
                }.getOrElse { emptyList() }
            }
        }

        /**
         * Reads libraries from a /media/providers reply. Only providers with no identifier, or
         * with the local library identifier, are kept. Within them only Features of type "content"
         * are used, and toSectionFromAttrs turns each Directory under those features into a
         * section. Duplicates by id and type are then removed.
         */
        internal fun parseMediaProvidersResponse(body: String): List<ServerLibrarySection> {
            val trimmed = body.trim()
            if (trimmed.isEmpty()) return emptyList()
            return if (trimmed.startsWith("<")) {
                val doc = PlexAuthClient.parseXmlDocument(trimmed) ?: return emptyList()
                // In XML, getElementsByTagName finds Feature and Directory elements at any depth
                // beneath each element, not only direct children.
                val providers = doc.getElementsByTagName("MediaProvider")
                (0 until providers.length).mapNotNull { providers.item(it) as? Element }
                    .filter { provider ->
                        provider.getAttribute("identifier").trim().let { id ->
                            id.isEmpty() || id == "com.plexapp.plugins.library"
                        }
                    }
                    .flatMap { provider ->
                        val features = provider.getElementsByTagName("Feature")
                        (0 until features.length).mapNotNull { features.item(it) as? Element }
                            .filter { feature -> feature.getAttribute("type").equals("content", ignoreCase = true) }
                            .flatMap { feature ->
                                val directories = feature.getElementsByTagName("Directory")
                                (0 until directories.length).mapNotNull { directories.item(it) as? Element }
                                    .mapNotNull { directory ->
                                        toSectionFromAttrs(
                                            directory.getAttribute("id"),
                                            directory.getAttribute("key"),
                                            directory.getAttribute("title"),
                                            directory.getAttribute("type"),
                                            directory.getAttribute("subtype"),
                                        )
                                    }
                            }
                    }
                    .distinctBy { "${it.id}_${it.type}" }
            } else {
                runCatching {
                    val container = JSONObject(trimmed).optJSONObject("MediaContainer")
                        ?: return@runCatching emptyList()
                    container.optJsonObjects("MediaProvider")
                        .filter { provider ->
                            provider.optString("identifier").trim().let { id ->
                                id.isEmpty() || id == "com.plexapp.plugins.library"
                            }
                        }
                        .flatMap { provider ->
                            provider.optJsonObjects("Feature")
                                .filter { feature -> feature.optString("type").equals("content", ignoreCase = true) }
                                .flatMap { feature ->
                                    feature.optJsonObjects("Directory").mapNotNull { directory ->
                                        toSectionFromAttrs(
                                            directory.optString("id"),
                                            directory.optString("key"),
                                            directory.optString("title"),
                                            directory.optString("type"),
                                            directory.optString("subtype"),
                                        )
                                    }
                                }
                        }
                        .distinctBy { "${it.id}_${it.type}" }
                }.getOrElse { emptyList() }
            }
        }

        /**
         * Returns friendlyName and machineIdentifier, each null when blank or absent. Both are
         * null for empty input, unparseable XML or malformed JSON.
         */
        internal fun parseServerIdentity(body: String): Pair<String?, String?> {
            val trimmed = body.trim()
            if (trimmed.isEmpty()) return null to null
            return if (trimmed.startsWith("<")) {
                val root = PlexAuthClient.parseXmlDocument(trimmed)?.documentElement
                    ?: return null to null
                root.getAttribute("friendlyName").trim().takeIf(String::isNotBlank) to
                    root.getAttribute("machineIdentifier").trim().takeIf(String::isNotBlank)
            } else {
                runCatching {
                    val container = JSONObject(trimmed).optJSONObject("MediaContainer")
                    container?.optString("friendlyName")?.trim()?.takeIf(String::isNotBlank) to
                        container?.optString("machineIdentifier")?.trim()?.takeIf(String::isNotBlank)
                }.getOrDefault(null to null)
            }
        }

        /**
         * Playlists are rejected before type mapping. If type is not movie or show, subtype is
         * tried instead, so a directory with an unsupported type but subtype "movie" becomes a
         * movie section. A blank title rejects the entry.
         */
        private fun toSectionFromAttrs(
            id: String?,
            key: String?,
            title: String?,
            type: String?,
            subtype: String?,
        ): ServerLibrarySection? {
            val normalizedType = type?.trim()?.lowercase(java.util.Locale.US).orEmpty()
            if (normalizedType == "playlist") return null
            val mappedType = mapPlexSectionType(normalizedType) ?: mapPlexSectionType(subtype) ?: return null
            var sectionId = id?.trim().orEmpty()
            val sectionKey = key?.trim().orEmpty()
            val sectionTitle = title?.trim().orEmpty()
            if (sectionTitle.isBlank()) return null
            // Numeric ids other than 0 are used as-is; shared libraries are addressed by their key, and
            // missing ids fall back to the section number in the key.
            if (sectionId.toIntOrNull() == null || sectionId == "0") {
                // Example: an empty id with key "/library/sections/7/all" matches below and
                // becomes "7". A non-numeric, non-blank id such as "abc" with an ordinary key
                // passes through both branches unchanged.
                if (sectionKey.startsWith("/library/shared")) {
                    sectionId = sectionKey
                } else if (sectionId.isBlank() || sectionId == "0") {
                    val match = Pattern.compile("""^/library/sections/([^/]+)""").matcher(sectionKey)
                    // A blank or zero id with a key not in the /library/sections/<id> form cannot
                    // be addressed, so the entry is dropped.
                    if (!match.find()) return null
                    sectionId = match.group(1)?.takeIf(String::isNotBlank) ?: return null
                }
            }
            return ServerLibrarySection(id = sectionId, name = sectionTitle, type = mappedType)
        }
    }
}
