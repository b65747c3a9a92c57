/*
 * Talks to a provider's player_api endpoint: it builds live, movie, series and XMLTV URLs from a
 * base URL and credentials, and fetches categories, stream lists and series or movie details.
 * Suspending fetches use HttpURLConnection on the IO dispatcher and decode gzip when present. They
 * then either parse a whole Gson tree or stream arrays item by item with JsonReader.
 * getSeriesDetails and getVodInfo block on a shared OkHttp client and return null on failure.
 * Every request reads baseUrl, so setting resolvedBaseUrl redirects all later calls. Bad items are
 * mostly skipped one by one, while a whole-response failure becomes an XtreamException or an empty
 * result, depending on the method.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.FilterInputStream
import java.io.PushbackInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.model.Season
import tv.mitalin.iptv.data.model.SeriesBundle
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream

/**
 * Client for the Xtream Codes player API: builds stream URLs and fetches and parses catalog data.
 */
class XtreamClient(
    private val serverUrl: String,
    private val username: String,
    private val password: String,
    internal val userAgent: String = "IPTVSmartersPro",
    internal val backupHosts: List<String> = emptyList()
) {
    // Overrides serverUrl when set.
    @Volatile var resolvedBaseUrl: String? = null

    private val utcDateFormat = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private val baseUrl: String
        get() = (resolvedBaseUrl ?: serverUrl).trimEnd('/')

    // ── Stream URL builders ───────────────────────────────────────────────────

    fun buildLiveStreamUrl(streamId: Int, extension: String): String =
        "$baseUrl/live/$username/$password/$streamId.$extension"

    /**
     * Takes the episode id as a string, as read from get_series_info, where the live and movie
     * builders take numeric ids.
     */
    fun buildSeriesEpisodeUrl(episodeJsonId: String, extension: String): String =
        "$baseUrl/series/$username/$password/$episodeJsonId.$extension"

    fun buildMovieStreamUrl(vodId: Int, extension: String): String =
        "$baseUrl/movie/$username/$password/$vodId.$extension"

    /**
     * Here the credentials are form-encoded query parameters, while the stream URLs above put them
     * into path segments as given.
     */
    fun buildXmltvUrl() = "$baseUrl/xmltv.php?username=${username.encodeParam()}&password=${password.encodeParam()}"

    // ── Internal HTTP helpers ─────────────────────────────────────────────────

    private suspend fun fetchBody(urlString: String): String = withContext(Dispatchers.IO) {
        // Reads the whole body into memory; errors from connecting or reading propagate to the
        // caller, and the connection is disconnected in every case.
        val connection = URL(urlString).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("User-Agent", userAgent)
            openDecodedStream(connection).bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Streams a top-level JSON array through readItem without building a tree, so large lists are
     * read one object at a time; readObjectArray drops null results and broken entries.
     */
    private suspend fun <T> fetchJsonItems(
        urlString: String,
        errorMessage: String,
        readItem: (JsonReader) -> T?
    ): List<T> = withContext(Dispatchers.IO) {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("User-Agent", userAgent)
            JsonReader(openDecodedStream(connection).bufferedReader()).use { reader ->
                if (reader.peek() != JsonToken.BEGIN_ARRAY) throw XtreamException(errorMessage)
                val items = ArrayList<T>()
                reader.readObjectArray(items, readItem)
                items
            }
        } catch (e: XtreamException) {
            throw e
        } catch (e: Exception) {
            // Cancellation must stay a cancellation for the coroutine machinery, so it is not
            // turned into a provider error.
            if (e is CancellationException) throw e
            throw XtreamException(errorMessage, e)
        } finally {
            connection.disconnect()
        }
    }

    // Synchronous player_api request; returns null on any failure or an empty body.
    private fun fetchAction(action: String, extraParams: String): String? {
        // action and extraParams are appended without encoding; callers pass extraParams already
        // formed, e.g. "&vod_id=12".
        val url = "$baseUrl/player_api.php?username=${username.encodeParam()}&password=${password.encodeParam()}" +
                "&action=$action$extraParams"
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", userAgent.trim().ifBlank { "IPTVSmartersPro" })
            .build()
        // Network exceptions, non-2xx responses and blank bodies all collapse into null, which
        // callers treat as no data.
        return runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string()?.takeIf { !it.isBlank() } else null
            }
        }.getOrNull()
    }

    // ── Account info / authentication ────────────────────────────────────────

    suspend fun authenticate(fetchLiveStreams: Boolean, fetchVodSeries: Boolean): AccountSummary {
        // Validates the credentials with the bare player_api call, then optionally loads catalog
        // data to count it and cache it.
        return try {
            val rootUrl = "$baseUrl/player_api.php?username=${username.encodeParam()}&password=${password.encodeParam()}"
            val rootJson = fetchBody(rootUrl)

            val userInfo = JsonParser.parseString(rootJson).asJsonObject.getAsJsonObject("user_info")

            // Only a present auth field that reads as 0 fails the login; a missing or non-numeric
            // auth defaults to 1 and passes.
            if (userInfo != null && userInfo.has("auth") && userInfo.getIntOrDefault("auth", 1) == 0) {
                throw XtreamException("Authentication failed: invalid username or password.")
            }

            val status = userInfo?.getStringOrEmpty("status") ?: ""
            val expDateRaw = userInfo?.getStringOrEmpty("exp_date") ?: ""
            // A positive Unix-seconds value is shown as "dd MMM yyyy" in the device locale; zero,
            // negative or non-numeric text is returned unchanged, and a missing value becomes
            // empty.
            val expDate = if (expDateRaw.isNotBlank()) {
                val tsSeconds = expDateRaw.toLongOrNull()
                if (tsSeconds != null && tsSeconds > 0L) {
                    val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                    sdf.format(Date(tsSeconds * 1000L))
                } else {
                    expDateRaw
                }
            } else {
                ""
            }
            val maxConnections = userInfo?.getIntOrDefault("max_connections", 0) ?: 0
            val isTrial = (userInfo?.getIntOrDefault("is_trial", 0) ?: 0) == 1

            var liveStreamCount = 0
            var liveCategories: List<Category> = emptyList()
            var liveStreams: List<Channel> = emptyList()

            // Catalog failures do not fail the login; they only leave the counts at zero.
            if (fetchLiveStreams) {
                // Categories and streams share one runCatching: if streams fail after the
                // categories succeed, the categories are still cached while the count stays 0.
                runCatching {
                    liveCategories = getLiveCategories()
                    // "ts" is passed as the extension for every stream URL built during login.
                    liveStreams = getLiveStreams(null, "ts")
                    liveStreamCount = liveStreams.size
                }.onFailure { if (it is CancellationException) throw it }
            }

            val vodCategories: List<Category>
            val seriesCategories: List<Category>
            if (fetchVodSeries) {
                // The VOD and series category requests each fail on their own into an empty list,
                // so one does not block the other.
                vodCategories = runCatching { getVodCategories() }.getOrDefault(emptyList())
                seriesCategories = runCatching { getSeriesCategories() }.getOrDefault(emptyList())
            } else {
                vodCategories = emptyList()
                seriesCategories = emptyList()
            }

            // Cache whatever catalog data was fetched.
            if (liveCategories.isNotEmpty() || liveStreams.isNotEmpty() || vodCategories.isNotEmpty() || seriesCategories.isNotEmpty()) {
                AuthTokenUtils.cacheCatalog(
                    serverUrl = baseUrl,
                    username = username,
                    categories = liveCategories,
                    channels = liveStreams,
                    vodCategories = vodCategories,
                    seriesCategories = seriesCategories
                )
            }

            AccountSummary(
                status = status,
                expDate = expDate,
                maxConnections = maxConnections,
                isTrial = isTrial,
                channelCount = liveStreamCount,
                vodCategoriesCount = vodCategories.size,
                seriesCategoriesCount = seriesCategories.size
            )
        } catch (e: Exception) {
            // Cancellation and XtreamException propagate; any other failure, including a root that
            // is not a JSON object, yields a summary of empty strings, false and zeros.
            if (e is CancellationException) throw e
            if (e is XtreamException) throw e
            AccountSummary("", "", 0, false, 0, 0, 0)
        }
    }

    // ── Provider actions: Live, VOD and Series APIs ──────────────────────────

    suspend fun getLiveCategories(): List<Category> {
        // Network errors from fetchBody propagate unchanged because they occur outside the try;
        // only parse failures become XtreamException.
        val body = fetchBody(
            "$baseUrl/player_api.php?username=${username.encodeParam()}&password=${password.encodeParam()}" +
                    "&action=get_live_categories"
        )
        try {
            // A body that is not JSON, or not an array, is reported as invalid category data.
            val array = JsonParser.parseString(body).asJsonArray
            val categories = ArrayList<Category>()
            for (element in array) {
                // A malformed element is skipped rather than failing the list; entries without
                // category_id are dropped, and a blank name becomes "Category <id>", e.g.
                // "Category 17".
                val category = try {
                    val obj = element.asJsonObject
                    val categoryId = obj.getStringOrEmpty("category_id")
                    val categoryName = obj.getStringOrEmpty("category_name")
                    if (categoryId.isNotEmpty()) {
                        Category(categoryId, if (categoryName.isBlank()) "Category $categoryId" else categoryName)
                    } else null
                } catch (e: Exception) {
                    null
                }
                if (category != null) categories.add(category)
            }
            return categories
        } catch (e: Exception) {
            throw XtreamException("Invalid category data received from provider.")
        }
    }

    /**
     * A null categoryId fetches every live stream; timestampMarker is handed to readLiveStream as
     * the URL extension, and "ts" is used when it is null.
     */
    suspend fun getLiveStreams(categoryId: String?, timestampMarker: String?): List<Channel> {
        val catParam = if (categoryId != null) "&category_id=${categoryId.encodeParam()}" else ""
        val liveUrl = "$baseUrl/player_api.php?username=${username.encodeParam()}&password=${password.encodeParam()}" +
                "&action=get_live_streams$catParam"
        return fetchJsonItems(liveUrl, "Invalid channel data received from provider.") { jr ->
            readLiveStream(jr, timestampMarker)
        }
    }

    /**
     * A null categoryId fetches every series; items are read one at a time by readSeriesItem.
     */
    suspend fun getSeriesStreams(categoryId: String?): List<SeriesItem> {
        val catParam = if (categoryId != null) "&category_id=${categoryId.encodeParam()}" else ""
        val seriesUrl = "$baseUrl/player_api.php?username=${username.encodeParam()}&password=${password.encodeParam()}" +
                "&action=get_series$catParam"
        return fetchJsonItems(seriesUrl, "Invalid series stream data received.") { jr ->
            readSeriesItem(jr)
        }
    }

    /**
     * Episodes and seasons are each parsed inside their own try, so a broken part leaves an empty
     * list without discarding the rest; a body that is not a JSON object throws, unwrapped.
     */
    suspend fun getSeriesInfo(seriesId: Int): SeriesBundle {
        val body = fetchBody(
            "$baseUrl/player_api.php?username=${username.encodeParam()}&password=${password.encodeParam()}" +
                    "&action=get_series_info&series_id=$seriesId"
        )
        val root = JsonParser.parseString(body).asJsonObject
        // info is null when the field is missing or is not an object.
        val infoObject = root.get("info")?.takeIf { it.isJsonObject }?.asJsonObject
        val info = if (infoObject != null) {
            val releaseDate = XtreamJson.optString(infoObject, "releaseDate")
                ?: XtreamJson.optString(infoObject, "releasedate")
            // An IMDb id is taken from imdb_id, or from tmdb_id when that field holds a
            // tt-prefixed value.
            val imdbId = XtreamJson.optString(infoObject, "imdb_id")?.takeIf { it.startsWith("tt", ignoreCase = true) }
                ?: XtreamJson.optString(infoObject, "tmdb_id")?.takeIf { it.startsWith("tt", ignoreCase = true) }
            // tmdb is read only when tmdb_id is missing or blank; e.g. tmdb_id "tt123" with tmdb
            // "55" gives 0, because the tt value is chosen first and then rejected.
            val tmdbId = (XtreamJson.optString(infoObject, "tmdb_id") ?: XtreamJson.optString(infoObject, "tmdb"))
                ?.takeIf { !it.startsWith("tt", ignoreCase = true) }
                ?.toIntOrNull()
                ?.takeIf { it > 0 }
                ?: 0
            val name = XtreamJson.optString(infoObject, "name")?.takeIf { !it.isBlank() }
            val cover = XtreamJson.optString(infoObject, "cover")?.takeIf { !it.isBlank() }

            // backdrop_path may be a single string or an array whose first entry is used.
            val backdropElement = infoObject.get("backdrop_path")
            // Only the first array entry is tried; a non-string first entry leaves the backdrop
            // null, and a blank one is turned into null below.
            val backdropRaw = if (backdropElement != null && !backdropElement.isJsonNull) {
                if (backdropElement.isJsonArray) {
                    if (backdropElement.asJsonArray.size() != 0) {
                        try {
                            backdropElement.asJsonArray.get(0).asString
                        } catch (e: Exception) {
                            null
                        }
                    } else null
                } else {
                    try {
                        backdropElement.asString
                    } catch (e: Exception) {
                        null
                    }
                }
            } else null
            val backdrop = backdropRaw?.takeIf { !it.isBlank() }

            val genre = XtreamJson.optString(infoObject, "genre")?.takeIf { !it.isBlank() }
            val cast = XtreamJson.optString(infoObject, "cast")?.takeIf { !it.isBlank() }
            val director = XtreamJson.optString(infoObject, "director")?.takeIf { !it.isBlank() }
            val plot = XtreamJson.optString(infoObject, "plot")?.takeIf { !it.isBlank() }
            // The first of the three keys with a non-blank value.
            val certification = XtreamJson.optString(infoObject, "certification")
                ?: XtreamJson.optString(infoObject, "content_rating")
                ?: XtreamJson.optString(infoObject, "mpaa")
            val rating = XtreamJson.optString(infoObject, "rating")?.takeIf { !it.isBlank() }
            // The year is the text before the first hyphen when it is a whole number; a value
            // without a hyphen is parsed whole.
            val year = releaseDate?.substringBefore('-')?.toIntOrNull()
            // Only plain integer text counts: "45" gives 45, while "45 min" or "45.5" give 0.
            val episodeRunTime = XtreamJson.optString(infoObject, "episode_run_time")?.toIntOrNull() ?: 0
            val trailer = XtreamJson.optString(infoObject, "youtube_trailer")?.takeIf { !it.isBlank() }
            SeriesInfo(
                seriesId, name, cover, backdrop, genre, cast, director, plot, rating, year, episodeRunTime,
                trailer, certification, null, tmdbId, imdbId
            )
        } else null

        // The whole loop shares one try, so a single non-object entry empties the episode list.
        val episodes: List<SeriesEpisode> = try {
            val episodesObject = root.getAsJsonObject("episodes")
            val parsed = ArrayList<SeriesEpisode>()
            if (episodesObject != null) {
                // Season keys are visited in the object's order, and a missing array for a key is
                // skipped.
                for (seasonKey in episodesObject.keySet()) {
                    val seasonArray = episodesObject.getAsJsonArray(seasonKey) ?: continue
                    for (element in seasonArray) {
                        val episode = XtreamJson.parseEpisode(seriesId, element.asJsonObject, seasonKey)
                        if (episode != null) parsed.add(episode)
                    }
                }
            }
            parsed
        } catch (e: Exception) {
            emptyList()
        }

        var seasons: List<Season> = emptyList()
        // Entries without a positive season_number are dropped; a missing name becomes "Season
        // <n>", and a missing count is 0.
        try {
            val seasonsArray = root.getAsJsonArray("seasons")
            if (seasonsArray != null) {
                val parsed = ArrayList<Season>()
                for (element in seasonsArray) {
                    val season = try {
                        val obj = element.asJsonObject
                        val seasonNumber = XtreamJson.optInt(obj, "season_number")
                        if (seasonNumber > 0) {
                            val seasonName = XtreamJson.optString(obj, "name")?.takeIf { !it.isBlank() }
                                ?: "Season $seasonNumber"
                            val episodeCount = XtreamJson.optInt(obj, "episode_count")
                            val seasonCover = XtreamJson.optString(obj, "cover")?.takeIf { !it.isBlank() }
                            Season(seasonNumber, seasonName, episodeCount, seasonCover)
                        } else null
                    } catch (e: Exception) {
                        null
                    }
                    if (season != null) parsed.add(season)
                }
                seasons = parsed
            }
        } catch (e: Exception) {
            // Malformed season data leaves the season list empty.
        }
        return SeriesBundle(info, seasons, episodes)
    }

    /**
     * Unlike getLiveCategories, a blank category name stays blank.
     */
    suspend fun getSeriesCategories(): List<Category> {
        val body = fetchBody(
            "$baseUrl/player_api.php?username=${username.encodeParam()}&password=${password.encodeParam()}" +
                    "&action=get_series_categories"
        )
        try {
            val array = JsonParser.parseString(body).asJsonArray
            val categories = ArrayList<Category>()
            for (element in array) {
                val category = try {
                    val obj = element.asJsonObject
                    val categoryId = obj.getStringOrEmpty("category_id")
                    val categoryName = obj.getStringOrEmpty("category_name")
                    if (categoryId.isNotEmpty()) Category(categoryId, categoryName) else null
                } catch (e: Exception) {
                    null
                }
                if (category != null) categories.add(category)
            }
            return categories
        } catch (e: Exception) {
            throw XtreamException("Invalid series category data received.")
        }
    }

    /**
     * Uses the same episode parsing as getSeriesInfo, but a malformed body raises XtreamException
     * instead of yielding an empty list; a response without episodes gives an empty list.
     */
    suspend fun getSeriesEpisodes(seriesId: Int): List<SeriesEpisode> {
        val body = fetchBody(
            "$baseUrl/player_api.php?username=${username.encodeParam()}&password=${password.encodeParam()}" +
                    "&action=get_series_info&series_id=$seriesId"
        )
        try {
            val episodesObject = JsonParser.parseString(body).asJsonObject.getAsJsonObject("episodes")
                ?: return emptyList()
            val episodes = ArrayList<SeriesEpisode>()
            for (seasonKey in episodesObject.keySet()) {
                val seasonArray = episodesObject.getAsJsonArray(seasonKey) ?: continue
                for (element in seasonArray) {
                    val episode = XtreamJson.parseEpisode(seriesId, element.asJsonObject, seasonKey)
                    if (episode != null) episodes.add(episode)
                }
            }
            return episodes
        } catch (e: Exception) {
            throw XtreamException("Invalid episode data received.")
        }
    }

    /** Returns the series item built from get_series_info together with its IMDb id, if any. */
    fun getSeriesDetails(seriesId: Int): Pair<SeriesItem?, String?> {
        // Blocks on OkHttp; any request or JSON failure, or a missing info object, returns (null,
        // null).
        val body = fetchAction("get_series_info", "&series_id=$seriesId") ?: return Pair(null, null)
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return Pair(null, null)
        val info = root.optJSONObject("info") ?: return Pair(null, null)

        // org.json's optString yields "" for missing keys, which the tt check turns into null.
        val imdbId = info.optString("imdb_id").takeIf { it.startsWith("tt", ignoreCase = true) }
            ?: info.optString("tmdb_id").takeIf { it.startsWith("tt", ignoreCase = true) }
        // tmdb is consulted only when tmdb_id is blank; a tt value or a non-positive number gives
        // 0.
        val tmdbId = info.optString("tmdb_id").ifBlank { info.optString("tmdb") }
            .takeIf { !it.startsWith("tt", ignoreCase = true) }
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?: 0
        val releaseDate = info.optString("releaseDate").ifBlank { info.optString("releasedate") }
            .takeIf { !it.isBlank() }
        // The fallback name is used only when the key is absent.
        val name = info.optString("name", "Series #$seriesId")
        val categoryId = info.optString("category_id", "0")
        val cover = XtreamJson.normalizeImageUrl(info.optString("cover").takeIf { !it.isBlank() }, false)
        // An array yields its first entry that normalizes to non-blank text, a string is
        // normalized directly, and any other type gives null.
        val backdrop = when (val rawBackdrop = info.opt("backdrop_path")) {
            is JSONArray -> (0 until rawBackdrop.length()).firstNotNullOfOrNull { idx ->
                XtreamJson.normalizeImageUrl(rawBackdrop.optString(idx), true)?.takeIf { !it.isBlank() }
            }
            is String -> XtreamJson.normalizeImageUrl(rawBackdrop, true)
            else -> null
        }
        val plot = info.optString("plot", "")
        val cast = info.optString("cast").takeIf { !it.isBlank() }
        val director = info.optString("director").takeIf { !it.isBlank() }
        val genre = info.optString("genre").takeIf { !it.isBlank() }
        val year = releaseDate?.substringBefore('-')?.toIntOrNull()
        val rating = info.optString("rating").takeIf { !it.isBlank() }

        // Here the year comes only from releaseDate, never from the name.
        val item = SeriesItem(
            seriesId, name, cover, categoryId, plot, tmdbId, rating, null, genre, cast, director, year, 0,
            backdrop, null, null, null, imdbId
        )
        return Pair(item, imdbId)
    }

    /**
     * Follows the same element rules as getSeriesCategories, with its own error message.
     */
    suspend fun getVodCategories(): List<Category> {
        val body = fetchBody(
            "$baseUrl/player_api.php?username=${username.encodeParam()}&password=${password.encodeParam()}" +
                    "&action=get_vod_categories"
        )
        try {
            val array = JsonParser.parseString(body).asJsonArray
            val categories = ArrayList<Category>()
            for (element in array) {
                val category = try {
                    val obj = element.asJsonObject
                    val categoryId = obj.getStringOrEmpty("category_id")
                    val categoryName = obj.getStringOrEmpty("category_name")
                    if (categoryId.isNotEmpty()) Category(categoryId, categoryName) else null
                } catch (e: Exception) {
                    null
                }
                if (category != null) categories.add(category)
            }
            return categories
        } catch (e: Exception) {
            throw XtreamException("Invalid movie category data received.")
        }
    }

    /**
     * Merges the info and movie_data objects, preferring info for each field. Returns null when
     * the request fails, the body is not a JSON object, both objects are missing or no descriptive
     * field has a value.
     */
    fun getVodInfo(movieId: Int): VodDetailInfo? {
        val body = fetchAction("get_vod_info", "&vod_id=$movieId") ?: return null
        if (body.isBlank()) return null
        val root = runCatching { JsonParser.parseString(body) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return null
        val info = root.get("info")?.takeIf { it.isJsonObject }?.asJsonObject
        val movieData = root.get("movie_data")?.takeIf { it.isJsonObject }?.asJsonObject
        if (info == null && movieData == null) return null

        // Looks a key up in info first, then in movie_data.
        fun str(key: String): String? = info?.getOptionalString(key) ?: movieData?.getOptionalString(key)

        val title = info?.getOptionalString("name")
            ?: movieData?.getOptionalString("name")
            ?: "Movie #$movieId"

        // The poster falls back through several cover fields.
        val posterUrl = normalizeImageUrl(
            info?.getOptionalString("movie_image")
                ?: info?.getOptionalString("cover_big")
                ?: movieData?.getOptionalString("movie_image")
                ?: movieData?.getOptionalString("cover_big")
                ?: movieData?.getOptionalString("stream_icon"),
            allowTmdbOriginal = false
        )
        // Explicit backdrop keys win over cover_big, which is used at the larger TMDB size only as
        // a last resort.
        val backdropUrl = info?.let { extractBackdrop(it) }
            ?: movieData?.let { extractBackdrop(it) }
            ?: normalizeImageUrl(info?.getOptionalString("cover_big"), allowTmdbOriginal = true)
            ?: normalizeImageUrl(movieData?.getOptionalString("cover_big"), allowTmdbOriginal = true)
        val plot = info?.getOptionalString("plot")
            ?: info?.getOptionalString("description")
            ?: movieData?.getOptionalString("plot")
            ?: movieData?.getOptionalString("description")
        val cast = info?.getOptionalString("cast")
            ?: info?.getOptionalString("actors")
            ?: movieData?.getOptionalString("cast")
            ?: movieData?.getOptionalString("actors")
        val director = str("director")
        val genre = str("genre")
        val releaseDate = info?.getOptionalString("releasedate")
            ?: info?.getOptionalString("release_date")
            ?: info?.getOptionalString("releaseDate")
            ?: movieData?.getOptionalString("releasedate")
            ?: movieData?.getOptionalString("release_date")
            ?: movieData?.getOptionalString("releaseDate")

        // Prefer a positive rating; otherwise scale a positive rating_5based to 10 points.
        val ratingRaw = str("rating")?.takeIf { (it.toDoubleOrNull() ?: 0.0) > 0.0 }
        val rating5Raw = str("rating_5based")?.toDoubleOrNull()?.takeIf { it > 0.0 }
        val rating = ratingRaw ?: rating5Raw?.let { (it * 2.0).coerceAtMost(10.0).let { score -> "%.1f".format(Locale.US, score) } }

        val durationText = str("duration")
        // Only positive values count; anything else gives null.
        val durationSecs = parsePositiveInt(info?.get("duration_secs"))
            ?: parsePositiveInt(movieData?.get("duration_secs"))
        val containerExtension = movieData?.getOptionalString("container_extension")
            ?: info?.getOptionalString("container_extension")

        // imdb_id is only accepted in its tt-prefixed form.
        val imdbId = info?.getOptionalString("imdb_id")?.takeIf { it.startsWith("tt") }
            ?: info?.getOptionalString("tmdb_id")?.takeIf { it.startsWith("tt") }
            ?: movieData?.getOptionalString("imdb_id")?.takeIf { it.startsWith("tt") }
            ?: movieData?.getOptionalString("tmdb_id")?.takeIf { it.startsWith("tt") }
        // Non-numeric or non-positive TMDB values become null.
        val tmdbId: Int? = (info?.getOptionalString("tmdb_id") ?: info?.getOptionalString("tmdb")
            ?: movieData?.getOptionalString("tmdb_id") ?: movieData?.getOptionalString("tmdb"))
            ?.takeIf { !it.startsWith("tt", ignoreCase = true) }
            ?.toIntOrNull()
            ?.takeIf { it > 0 }

        // The title and the container extension alone do not count as data.
        val hasData = !plot.isNullOrBlank() || !backdropUrl.isNullOrBlank() || !cast.isNullOrBlank() ||
                !director.isNullOrBlank() || !genre.isNullOrBlank() || !releaseDate.isNullOrBlank() ||
                !rating.isNullOrBlank() || !durationText.isNullOrBlank() || (durationSecs != null && durationSecs > 0) ||
                !imdbId.isNullOrBlank() || (tmdbId != null && tmdbId > 0) || !posterUrl.isNullOrBlank()
        return if (hasData) {
            VodDetailInfo(
                vodId = movieId,
                name = title,
                posterUrl = posterUrl,
                backdropUrl = backdropUrl,
                plot = plot,
                cast = cast,
                director = director,
                genre = genre,
                releaseDate = releaseDate,
                rating = rating,
                duration = durationText,
                containerExtension = containerExtension,
                imdbId = imdbId,
                tmdbId = tmdbId,
                durationSecs = durationSecs
            )
        } else null
    }

    /**
     * A null categoryId fetches every movie; items are read by readVodStream.
     */
    suspend fun getVodStreams(categoryId: String?): List<VodStream> {
        val catParam = if (categoryId != null) "&category_id=${categoryId.encodeParam()}" else ""
        val vodUrl = "$baseUrl/player_api.php?username=${username.encodeParam()}&password=${password.encodeParam()}" +
                "&action=get_vod_streams$catParam"
        return fetchJsonItems(vodUrl, "Invalid movie stream data received.") { jr ->
            readVodStream(jr)
        }
    }

    // ── Stream item readers ──────────────────────────────────────────────────

    private fun readLiveStream(reader: JsonReader, extension: String?): Channel? {
        var streamId = 0
        var name: String? = null
        var streamIcon: String? = null
        var categoryId: String? = null
        var epgChannelId: String? = null
        var num = 0
        var tvArchive = 0
        var tvArchiveDuration = 0
        // Reads one stream object key by key; unknown keys are skipped so the reader stays on the
        // next key.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "stream_id" -> streamId = reader.readInt(0)
                "name" -> name = reader.readNullableString()
                "stream_icon" -> streamIcon = reader.readNullableString()
                "category_id" -> categoryId = reader.readNullableString()
                "epg_channel_id" -> epgChannelId = reader.readNullableString()
                "num" -> num = reader.readInt(0)
                "tv_archive" -> tvArchive = reader.readInt(0)
                "tv_archive_duration" -> tvArchiveDuration = reader.readInt(0)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Entries without a positive stream_id become null and are dropped by readObjectArray.
        if (streamId <= 0) return null
        // The stream URL uses the given extension, "ts" when none is given.
        return Channel(
            streamId = streamId,
            name = name.orEmpty(),
            logoUrl = streamIcon,
            categoryId = categoryId ?: "0",
            tvgId = epgChannelId,
            num = num,
            streamUrl = buildLiveStreamUrl(streamId, extension ?: "ts"),
            tvArchive = tvArchive,
            tvArchiveDuration = tvArchiveDuration,
        )
    }

    private fun readSeriesItem(reader: JsonReader): SeriesItem? {
        var seriesId = 0
        var name: String? = null
        var cover: String? = null
        var categoryId: String? = null
        var plot: String? = null
        var rating: String? = null
        var genre: String? = null
        var cast: String? = null
        var director: String? = null
        var releaseDate: String? = null
        var backdrop: String? = null
        var tmdbId = 0
        // cover uses the smaller TMDB size and backdrop_path the larger one; the TMDB id comes
        // only from the tmdb key.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "series_id" -> seriesId = reader.readInt(0)
                "name" -> name = reader.readNullableString()
                "cover" -> cover = normalizeImageUrl(reader.readNullableString(), allowTmdbOriginal = false)
                "category_id" -> categoryId = reader.readNullableString()
                "plot" -> plot = reader.readNullableString()
                "rating" -> rating = reader.readNullableString()
                "genre" -> genre = reader.readNullableString()
                "cast" -> cast = reader.readNullableString()
                "director" -> director = reader.readNullableString()
                "releaseDate", "release_date" -> releaseDate = reader.readNullableString()
                "backdrop_path" -> backdrop = reader.readImageUrl()
                "tmdb" -> tmdbId = reader.readInt(0)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        if (seriesId <= 0) return null
        // The last year in the release date wins, then a year found in the name; if neither has
        // one, the year is null.
        val year = releaseDate?.parseYear() ?: name?.parseYear()
        return SeriesItem(
            seriesId, name.orEmpty(), cover, categoryId ?: "0", plot.orEmpty(), tmdbId, rating, null, genre, cast,
            director, year, 0, backdrop, null, null, null, null
        )
    }

    private fun readVodStream(reader: JsonReader): VodStream? {
        var streamId = 0
        var name: String? = null
        var streamIcon: String? = null
        var categoryId: String? = null
        var rating: Double? = null
        var containerExtension: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "stream_id" -> streamId = reader.readInt(0)
                "name" -> name = reader.readNullableString()
                "stream_icon" -> streamIcon = normalizeImageUrl(reader.readNullableString(), allowTmdbOriginal = false)
                "category_id" -> categoryId = reader.readNullableString()
                "rating" -> rating = reader.readDouble()
                "container_extension" -> containerExtension = reader.readNullableString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        if (streamId <= 0) return null
        // rating is read as a number, even from text, and stored as the Double's text, so "7"
        // becomes "7.0"; the year comes only from the name.
        return VodStream(
            vodId = streamId,
            name = name.orEmpty(),
            posterUrl = streamIcon,
            categoryId = categoryId ?: "0",
            rating = rating?.toString(),
            year = name?.parseYear(),
            containerExtension = containerExtension.orEmpty()
        )
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    private fun JsonObject.getIntOrDefault(key: String, default: Int): Int {
        // JSON text such as "5" also converts; anything that does not, like "abc", falls back to
        // the default.
        val element = get(key)
        if (element != null && !element.isJsonNull) {
            try {
                return element.asInt
            } catch (e: Exception) {
            }
        }
        return default
    }

    /**
     * Numbers come back as their text; arrays or objects, which cannot be read as a string, give
     * "".
     */
    private fun JsonObject.getStringOrEmpty(key: String): String {
        val element = get(key)
        if (element != null && !element.isJsonNull) {
            return try {
                element.asString
            } catch (e: Exception) {
                ""
            }
        }
        return ""
    }

    /** Returns the last four-digit year (1900–2099) found in the text. */
    private fun String.parseYear(): Int? {
        // The last match wins: "A 1985 B 2012" gives 2012, while "12345" and "1850" give null
        // because of the word boundaries and the 19xx/20xx range.
        if (length < 4) return null
        val match = yearPattern.findAll(this).lastOrNull() ?: return null
        return match.value.toIntOrNull()
    }

    /**
     * Exposes the private reader extensions to other code in the module.
     */
    internal fun readInt(reader: JsonReader, default: Int): Int = reader.readInt(default)

    internal fun readOptionalString(reader: JsonReader): String? = reader.readNullableString()

    /**
     * Text is trimmed and parsed, so " 12 " gives 12; a fractional number such as 7.9 fails
     * nextInt, is read with nextDouble and truncated to 7; nulls, booleans, arrays and objects
     * give the default.
     */
    private fun JsonReader.readInt(default: Int): Int {
        return when (peek()) {
            JsonToken.NULL   -> { nextNull(); default }
            JsonToken.STRING -> nextString().trim().toIntOrNull() ?: default
            JsonToken.NUMBER -> runCatching { nextInt() }.getOrNull()
                ?: runCatching { nextDouble().toInt() }.getOrDefault(default)
            else             -> { skipValue(); default }
        }
    }

    /**
     * Non-numeric text gives null instead of throwing; arrays and objects are skipped.
     */
    private fun JsonReader.readDouble(): Double? {
        return when (peek()) {
            JsonToken.NULL   -> { nextNull(); null }
            JsonToken.STRING -> nextString().trim().toDoubleOrNull()
            JsonToken.NUMBER -> runCatching { nextDouble() }.getOrNull()
            else             -> { skipValue(); null }
        }
    }

    // Accepts a single image path or an array of them; the first non-blank entry wins.
    private fun JsonReader.readImageUrl(): String? {
        return when (peek()) {
            JsonToken.NULL -> { nextNull(); null }
            JsonToken.STRING -> normalizeImageUrl(nextString(), allowTmdbOriginal = true)
            JsonToken.BEGIN_ARRAY -> {
                var selected: String? = null
                beginArray()
                // The whole array is consumed even after a match, so the reader ends past it.
                while (hasNext()) {
                    val raw = readNullableString()
                    if (selected == null && raw != null && !raw.isBlank()) {
                        selected = normalizeImageUrl(raw, allowTmdbOriginal = true)
                    }
                }
                endArray()
                selected
            }
            else -> { skipValue(); null }
        }
    }

    // Reads every object of the array; entries that are not objects or fail to parse are skipped.
    internal fun <T> JsonReader.readObjectArray(target: MutableList<T>, readObject: (JsonReader) -> T?) {
        beginArray()
        while (hasNext()) {
            // A failing entry is skipped and the loop goes on; runCatching keeps a second failure
            // from aborting the whole array.
            try {
                if (peek() == JsonToken.BEGIN_OBJECT) {
                    val parsedObject = readObject(this)
                    if (parsedObject != null) {
                        target.add(parsedObject)
                    }
                } else {
                    skipValue()
                }
            } catch (e: Exception) {
                runCatching { skipValue() }
            }
        }
        endArray()
    }

    /**
     * Peeks at the first two bytes and pushes them back, so the returned stream still starts at
     * the beginning of the body.
     */
    internal fun openDecodedStream(connection: HttpURLConnection): FilterInputStream {
        // Detect gzip either by the magic bytes or by the Content-Encoding header.
        val pushback = PushbackInputStream(connection.inputStream, 2)
        val header = ByteArray(2)
        // read may return fewer than two bytes; only the bytes actually read are pushed back, and
        // content detection is skipped when fewer than two arrive.
        val headerCount = pushback.read(header)
        if (headerCount > 0) pushback.unread(header, 0, headerCount)
        val bodyIsGzip = headerCount == 2 &&
            header[0] == 0x1F.toByte() &&
            header[1] == 0x8B.toByte()
        val headerGzip = connection.contentEncoding?.lowercase(Locale.ROOT)?.contains("gzip") == true
        // Either signal selects a GZIPInputStream with a 32 KiB buffer; both possible results are
        // FilterInputStreams.
        return if (bodyIsGzip || headerGzip) GZIPInputStream(pushback, 32 * 1024) else pushback
    }

    /**
     * The provider failure that authenticate and the list methods let through, with an optional
     * cause.
     */
    class XtreamException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /** Field readers for the player_api JSON trees. */
    private object XtreamJson {
        /**
         * Returns trimmed primitive text, with blank values and the literal "null" treated as
         * missing.
         */
        fun optString(obj: JsonObject, key: String): String? = obj.getOptionalString(key)

        /** A whole number field, 0 when missing or not numeric. */
        fun optInt(obj: JsonObject, key: String): Int = parsePositiveInt(obj.get(key)) ?: 0

        /**
         * Qualified with Companion because an unqualified call would resolve to this method
         * itself.
         */
        fun normalizeImageUrl(raw: String?, allowTmdbOriginal: Boolean): String? =
            Companion.normalizeImageUrl(raw, allowTmdbOriginal)

        /**
         * One entry of get_series_info's episodes; null without an id. The season falls back to
         * the key of the list it is in.
         */
        fun parseEpisode(seriesId: Int, obj: JsonObject, seasonKey: String): SeriesEpisode? {
            // Only id is required; every other field has a default.
            val id = optString(obj, "id") ?: return null
            val info = obj.get("info")?.takeIf { it.isJsonObject }?.asJsonObject
            return SeriesEpisode(
                episodeId = id,
                seriesId = seriesId,
                title = optString(obj, "title").orEmpty(),
                season = optInt(obj, "season").takeIf { it > 0 } ?: seasonKey.toIntOrNull() ?: 0,
                episodeNum = optInt(obj, "episode_num"),
                containerExtension = optString(obj, "container_extension").orEmpty(),
                plot = info?.let { optString(it, "plot") },
                rating = info?.let { optString(it, "rating") },
                releaseDate = info?.let { optString(it, "releasedate") ?: optString(it, "release_date") },
                durationSecs = info?.let { optInt(it, "duration_secs") } ?: 0,
                posterUrl = normalizeImageUrl(info?.let { optString(it, "movie_image") }, false),
            )
        }
    }

    /**
     * Form encoding: spaces become '+' and reserved characters become %XX escapes.
     */
    private fun String.encodeParam() = URLEncoder.encode(this, "UTF-8")

    companion object {
        // Trimmed primitive value, or null when missing, blank or the literal "null".
        private fun JsonObject.getOptionalString(key: String): String? {
            val element = get(key)
            // Arrays and objects count as missing; numbers and booleans come back as text.
            if (element == null || element.isJsonNull || !element.isJsonPrimitive) return null
            return runCatching { element.asString }.getOrNull()
                ?.trim()
                ?.takeIf { !it.isBlank() && it != "null" }
        }

        private fun JsonReader.readNullableString(): String? {
            return when (peek()) {
                JsonToken.NULL    -> { nextNull(); null }
                // Numbers are read as text through nextString, booleans become "true" or "false",
                // and arrays and objects are skipped and give null.
                JsonToken.STRING  -> nextString().trim().takeIf { it.isNotEmpty() && it != "null" }
                JsonToken.NUMBER  -> nextString().trim().takeIf { it.isNotEmpty() && it != "null" }
                JsonToken.BOOLEAN -> nextBoolean().toString()
                else              -> { skipValue(); null }
            }
        }

        private fun extractBackdrop(obj: JsonObject): String? {
            // Keys are checked in this order; a key whose entries are all blank or non-primitive
            // falls through to the next one.
            for (key in listOf("backdrop_path", "backdrop", "backdrop_url")) {
                val value = obj.get(key) ?: continue
                val values = if (value.isJsonArray) value.asJsonArray.toList() else listOf(value)
                for (item in values) {
                    val raw = if (item.isJsonPrimitive) runCatching { item.asString }.getOrNull() else null
                    if (raw != null && !raw.isBlank() && raw != "null") {
                        return normalizeImageUrl(raw, allowTmdbOriginal = true)
                    }
                }
            }
            return null
        }

        // Relative TMDB paths get the TMDB host and a size; TMDB originals are downsized for large images.
        private fun normalizeImageUrl(raw: String?, allowTmdbOriginal: Boolean): String? {
            // Trimmed first; blank values and the literal "null" give null.
            val value = raw?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
            val tmdbSize = if (allowTmdbOriginal) "w1280" else "w500"
            val withHost = when {
                value.startsWith("/") && !value.startsWith("//") -> "https://image.tmdb.org/t/p/$tmdbSize$value"
                // Plain-http TMDB URLs are upgraded to https.
                value.startsWith("http://image.tmdb.org/") -> "https://${value.removePrefix("http://")}"
                else -> value
            }
            // Only when allowTmdbOriginal is set is an original-size TMDB URL rewritten to w1280;
            // otherwise it is kept.
            return if (allowTmdbOriginal && withHost.contains("image.tmdb.org/t/p/original/")) {
                withHost.replace("image.tmdb.org/t/p/original/", "image.tmdb.org/t/p/w1280/")
            } else withHost
        }

        // Positive int from a numeric or numeric-string primitive.
        private fun parsePositiveInt(element: JsonElement?): Int? {
            // Text "12" gives 12, while "0", "-3" and "1.5" as text, and booleans, give null.
            if (element == null || element.isJsonNull || !element.isJsonPrimitive) return null
            val prim = element.asJsonPrimitive
            if (prim.isNumber) return runCatching { prim.asInt }.getOrNull()?.takeIf { it > 0 }
            if (prim.isString) return prim.asString.trim().toIntOrNull()?.takeIf { it > 0 }
            return null
        }

        // Lives in the companion, so one map is shared by every XtreamClient in the process.
        internal val cache = ConcurrentHashMap<String, PreFetchedLive>()
        private val yearPattern = Regex("""\b(19\d{2}|20\d{2})\b""")
        // Created on first use and shared by all instances for the synchronous fetchAction
        // requests.
        private val httpClient: OkHttpClient by lazy { OkHttpClient() }
    }
}
