/*
 * Matches provider catalogue titles against the public Cinemeta catalog and keeps the in-memory
 * caches and genre index used for details and genre filtering. Titles are cleaned by
 * cleanContentTitle and reduced by titleKey, and these keys are shared by the rest of the code:
 * they build cache keys, pick Cinemeta search hits, compare cached provider names in
 * isTitleCompatible and index genres. resolveMetaDetail runs the network path: search, choose a
 * match, optionally fetch the full meta, then cache the result or record a miss. Genre filtering
 * combines provider labels, a caller-supplied title set and the index filled by recordGenres. All
 * state sits in concurrent collections on this singleton and is shared by every caller for the
 * life of the process.
 */
package app.vod

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodDetail

object MetaLookup {

    internal val gson = Gson()

    /**
     * One or more leading tags such as "|EN| ", each holding 1 to 12 characters between ASCII,
     * box-drawing or fullwidth vertical bars.
     */
    private val leadingPipeTags =
            Regex("^(?:[\\|\\u2502\\u2503\\uFF5C][^|\\u2502\\u2503\\uFF5C]{1,12}[\\|\\u2502\\u2503\\uFF5C]\\s*)+")
    /**
     * Only one leading bracketed or parenthesised token of up to 12 characters is removed per
     * call, because the pattern has no repeat.
     */
    private val announcingGenreTokens = Regex("^(?:\\[[^\\]]{1,12}\\]|\\([^\\)]{1,12}\\))\\s*")
    /**
     * A 2 to 5 character run of capitals or digits followed by a separator and required
     * whitespace, so "HBO - Chernobyl" loses its prefix but "HBO-Chernobyl" does not.
     */
    private val bareChannelCallSign = Regex("^[A-Z0-9]{2,5}\\s*[-:|]\\s+")
    private val parenthesisedYear = Regex("[\\(\\[\\{]\\s*(?:19|20)\\d{2}\\s*[\\)\\]\\}]")
    private val bracketedTokens = Regex("\\[[^\\]]*\\]")
    /**
     * An optional dash or colon before a final 19xx or 20xx year, so "Heat - 1995" loses " -
     * 1995".
     */
    private val trailingBareYear = Regex("(?:[-–—:]\\s*)?\\b(?:19|20)\\d{2}\\b\\s*$")
    private val qualityTokens =
            Regex(
                    "\\b(4K|UHD|2160p|1080p|720p|480p|HDR|HDR10|DV|Dolby\\s*Vision|HEVC|x264|x265|WEB-?DL|WEBRip|BluRay|BDRip|BRRip|HDTV|CAM|TS|HC|PROPER|REPACK|EXTENDED|UNRATED|MULTI|DUAL|SUB|DUB)\\b",
                    RegexOption.IGNORE_CASE,
            )
    /**
     * Drops the last parenthesised group at the end, whatever its content.
     */
    private val trailingParenthesised = Regex("\\([^\\)]*\\)\\s*$")
    private val whitespaceRuns = Regex("\\s+")
    internal val yearWordLookup = Regex("\\b(19\\d{2}|20\\d{2})\\b")
    private val digitRuns = Regex("(\\d+)")

    /**
     * Built on the first fetchJsonBody call and then reused for every request.
     */
    private val httpClient: Lazy<OkHttpClient> = lazy { OkHttpClient() }

    // Keyed by "id:providerId".
    internal val vodDetailCache = ConcurrentHashMap<String, VodDetail>()
    internal val seriesMetaCache = ConcurrentHashMap<String, String>()
    internal val seriesInfoCache = ConcurrentHashMap<String, SeriesInfo>()
    private val logoCache = ConcurrentHashMap<String, String>()
    internal val backgroundCache = ConcurrentHashMap<String, Set<String>>()

    // Genre index. key = "type:titleKey", value = genre set recorded for
    // that title. Consulted by matchesSelectedGenre so provider rows whose
    // own category labels lack the selected genre still match.
    internal val genresByContentKey = ConcurrentHashMap<String, Set<String>>()

    private val cinemetaCatalogGenresByContentKey = ConcurrentHashMap<String, Set<String>>()
    internal val cinemetaTitlesByGenre = ConcurrentHashMap<String, Set<String>>()

    internal val enrichedVodKeys = ConcurrentHashMap.newKeySet<String>()
    internal val enrichedSeriesKeys = ConcurrentHashMap.newKeySet<String>()

    // Latest title seen per id.
    private val latestVodTitles = ConcurrentHashMap<String, String>()
    private val latestSeriesTitles = ConcurrentHashMap<String, String>()

    // Cinemeta lookups are provider-agnostic, so an enrichment done
    // for a title on one provider is reusable on every other provider.
    //   - consolidatedCache: in-memory, per-title.
    //   - noResultKeys     : negative cache so a miss never re-fires a
    //     Cinemeta search.
    private val consolidatedCache = ConcurrentHashMap<String, MetaDetail>()
    private val noResultKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * isLogoBlocked tests the trimmed URL for an exact match, so a URL differing only in case or
     * query string is not blocked.
     */
    internal val logoBlocklist = ConcurrentHashMap.newKeySet<String>()

    // Normalizes a provider image URL: drops empty / "null" values and the
    // given placeholder URL, makes TMDB paths absolute HTTPS and caps
    // original-size TMDB images at w1280.
    fun normalizeImageUrl(raw: String?, ignoreUrl: String?): String? {
        val candidate = raw
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it != "null" }
            ?.takeIf { ignoreUrl.isNullOrBlank() || !it.equals(ignoreUrl.trim(), ignoreCase = true) }
            ?: return null
        // A leading "//" marks a protocol-relative URL, which is returned unchanged.
        return if (candidate.startsWith("/") && !candidate.startsWith("//")) {
            "https://image.tmdb.org/t/p/w1280$candidate"
        } else if (candidate.startsWith("http://image.tmdb.org/")) {
            "https://" + candidate.removePrefix("http://")
        } else {
            candidate
        }.replace("image.tmdb.org/t/p/original/", "image.tmdb.org/t/p/w1280/")
    }

    // Leading number of a runtime string (minutes) as seconds, 0 when absent.
    fun runtimeSeconds(runtime: String?): Int {
        if (runtime.isNullOrBlank()) return 0
        // Only the first digit run counts: "142 min" gives 8520 seconds. A digit run too long for
        // Int fails toIntOrNull and yields 0.
        val minutes = digitRuns.find(runtime)?.groupValues?.get(1)?.toIntOrNull() ?: return 0
        return minutes * 60
    }

    // GET a public Cinemeta URL and return the body on HTTP success, or null
    // for a non-2xx / network failure. Async (enqueue + suspend) instead of
    // blocking execute().
    internal suspend fun fetchJsonBody(url: String): String? {
        val request =
                Request.Builder()
                        .url(url)
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android TV) Mitalin/0.10.1")
                        .header("Accept", "application/json")
                        .build()
        val call = httpClient.value.newCall(request)
        // The call is enqueued on OkHttp's own threads, and cancelling the coroutine cancels the
        // HTTP call.
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { runCatching { call.cancel() } }
            call.enqueue(
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) =
                                cont.resume(null)
                        override fun onResponse(call: Call, response: Response) {
                            // response.use closes the body even if reading it throws, and
                            // runCatching turns a failed read into null.
                            val body = runCatching { response.use { if (it.isSuccessful) it.body?.string() else null } }.getOrNull()
                            cont.resume(body)
                        }
                    },
            )
        }
    }

    /**
     * One Cinemeta lookup per title hands back the metadata, background URL,
     * and logo URL together, held in a single in-memory cache entry.
     */
    suspend fun resolveMetaDetail(
            type: String,
            title: String,
            year: Int?,
            includeDescription: Boolean,
    ): MetaDetail? {
        // The cleaned title is the query, so provider tags and years never reach the search.
        val query = cleanContentTitle(title)
        if (query.isBlank()) return null
        // Example: type "movie", title "The Matrix (1999)", year 1999 gives "movie:the
        // matrix:1999". A null year leaves the key ending in ":". includeDescription is not part
        // of the key, so an entry stored without a fetched description is also served to later
        // calls that ask for one.
        val consolidatedKey =
                "$type:${query.lowercase(Locale.ROOT)}:${year ?: ""}"
        consolidatedCache[consolidatedKey]?.let { return it }
        if (consolidatedKey in noResultKeys) return null

        // URLEncoder form-encodes spaces as "+", so they are turned into "%20" to fit the URL
        // path.
        val encodedQuery =
                URLEncoder.encode(query, "UTF-8").replace("+", "%20")
        // A network or HTTP failure returns without adding a negative entry, so the same title is
        // searched again on the next call.
        val body =
                fetchJsonBody("https://v3-cinemeta.strem.io/catalog/$type/top/search=$encodedQuery.json")
                        ?: return null
        val metas =
                runCatching {
                            JsonParser.parseString(body)
                                    .asJsonObject
                                    .getAsJsonArray("metas")
                                    ?.mapNotNull {
                                        // A single malformed entry is skipped instead of
                                        // discarding the whole result list.
                                        runCatching {
                                                    gson.fromJson(it, MetaPreview::class.java)
                                                }
                                                .getOrNull()
                                    }
                                    .orEmpty()
                        }
                        .getOrDefault(emptyList())
        if (metas.isEmpty()) {
            noResultKeys.add(consolidatedKey)
            return null
        }

        val key = titleKey(query)
        if (key.isEmpty()) {
            noResultKeys.add(consolidatedKey)
            return null
        }
        // The year is read from the raw title because cleanContentTitle has already stripped it
        // from the query.
        val targetYear = year ?: extractYear(title)

        // Three tiers, in order: same key and year, same key with any year, then a prefix match in
        // either direction when both keys have at least 4 characters and the year fits. Example:
        // query "Alien" (key "alien") can match "Aliens" in the last tier. Year tests use
        // startsWith, so a Cinemeta year such as "2011–2019" matches 2011.
        val match =
                metas.firstOrNull {
                    val sameTitle = titleKey(it.name) == key
                    if (!sameTitle) return@firstOrNull false
                    targetYear == null || it.year?.startsWith(targetYear.toString()) == true
                }
                        ?: metas.firstOrNull { titleKey(it.name) == key }
                                ?: metas.firstOrNull {
                            val itemKey = titleKey(it.name)
                            itemKey.length >= 4 &&
                                    key.length >= 4 &&
                                    (itemKey.startsWith(key) || key.startsWith(itemKey)) &&
                                    (targetYear == null || it.year?.startsWith(targetYear.toString()) == true)
                        }
        if (match == null) {
            noResultKeys.add(consolidatedKey)
            return null
        }

        // The preview's logo is preferred. For ids starting with "tt" an image URL is built from
        // the id, and a blocklisted logo becomes null.
        val logoUrl =
                (match.logo?.takeIf { it.isNotBlank() }
                        ?: match.id
                                .takeIf { it.startsWith("tt") }
                                ?.let { "https://images.metahub.space/logo/medium/$it/img" })
                        ?.takeIf { !isLogoBlocked(it) }
        val bgUrl =
                match.background?.takeIf { it.isNotBlank() }
                        ?: match.id
                                .takeIf { it.startsWith("tt") }
                                ?.let { "https://images.metahub.space/background/medium/$it/img" }

        // The second request happens only when a description is wanted and the search preview
        // lacks one. Any failure there gives null and falls through to the preview-based fallback.
        var detail =
                if (includeDescription && match.description.isNullOrBlank()) {
                    if (match.id.isBlank()) null
                    else {
                        val pathId =
                                URLEncoder.encode(match.id, "UTF-8")
                                        .replace("+", "%20")
                        val detailBody =
                                fetchJsonBody("https://v3-cinemeta.strem.io/meta/$type/$pathId.json")
                        if (detailBody == null) null
                        else {
                            runCatching {
                                        val obj = JsonParser.parseString(detailBody).asJsonObject
                                        val meta = obj.getAsJsonObject("meta") ?: return@runCatching null
                                        gson.fromJson(meta, MetaDetail::class.java)
                                    }
                                    .getOrNull()
                        }
                    }
                } else {
                    null
                }

        if (detail != null) {
            // Values from the full meta win, and the preview-derived background and logo fill
            // gaps. The logo is checked against the blocklist again because the full meta may
            // carry a different one.
            detail =
                    detail.copy(
                            background = detail.background ?: bgUrl,
                            logo = (detail.logo ?: logoUrl)?.takeIf { !isLogoBlocked(it) },
                    )
            consolidatedCache[consolidatedKey] = detail
            return detail
        }

        // Built only from the search preview, and cached under the same key, so later calls do not
        // repeat the detail request.
        val fallback =
                MetaDetail(
                        id = match.id,
                        type = match.type,
                        name = match.name,
                        poster = match.poster,
                        background = bgUrl,
                        logo = logoUrl,
                        description = match.description,
                        year = match.year,
                        imdbRating = match.imdbRating,
                        genres = match.genres,
                        runtime = match.runtime,
                )
        consolidatedCache[consolidatedKey] = fallback
        return fallback
    }

    // Strips provider decorations (pipe / bracket tags, call signs, years,
    // quality tokens, trailing parentheses) from a catalogue title.
    fun cleanContentTitle(raw: String): String {
        // The steps run in a fixed order. Example: "|EN| The Matrix (1999) [4K]" loses "|EN| ",
        // then "(1999)", then "[4K]", and whitespace collapsing leaves "The Matrix".
        var cleaned = raw.trim()
        if (cleaned.isEmpty()) return ""
        val first = cleaned[0]
        // The character checks here and below let titles without these marks skip the regex work.
        if (first == '|' || first == '\u2502' || first == '\u2503' || first == '\uFF5C') {
            cleaned = leadingPipeTags.replace(cleaned, "")
        }
        cleaned =
                if (cleaned.isNotEmpty() && (cleaned[0] == '[' || cleaned[0] == '(')) {
                    announcingGenreTokens.replace(cleaned, "")
                } else {
                    cleaned
                }
        cleaned = bareChannelCallSign.replace(cleaned, "")
        if ('(' in cleaned || '[' in cleaned || '{' in cleaned) {
            cleaned = parenthesisedYear.replace(cleaned, " ")
            if ('[' in cleaned) {
                cleaned = bracketedTokens.replace(cleaned, " ")
            }
        }
        // If removing the year would leave nothing, the title is kept, so a film titled "1917"
        // stays "1917".
        cleaned = trailingBareYear.replace(cleaned, " ").takeIf { it.isNotBlank() } ?: cleaned
        cleaned = qualityTokens.replace(cleaned, " ")
        cleaned = if (')' in cleaned) trailingParenthesised.replace(cleaned, " ") else cleaned
        // Runs of whitespace collapse to one space, and leftover separators at either end are
        // trimmed.
        return whitespaceRuns.replace(cleaned, " ").trim(' ', '-', ':', '|', '_')
    }

    internal fun extractYear(title: String?): Int? {
        if (title.isNullOrBlank()) return null
        // The first standalone 19xx or 20xx number wins, so "Blade Runner 2049 (1982)" gives 2049.
        return yearWordLookup.find(title)?.value?.toIntOrNull()
    }

    /**
     * Reads only the local genre index filled by recordGenres; no network call is made. The result
     * holds the title keys whose recorded labels match the genre.
     */
    suspend fun cinemetaTitlesForGenre(type: String, genre: String): Set<String> =
            withContext(Dispatchers.IO) {
                // The type is lowercased to match the key format written by recordGenres.
                val prefix = type.lowercase(Locale.ROOT) + ":"
                genresByContentKey.entries
                        .filter { entry ->
                            entry.key.startsWith(prefix) && entry.value.any { matchesGenre(it, genre) }
                        }
                        .map { it.key.removePrefix(prefix) }
                        .toSet()
            }

    suspend fun genresForType(type: String): Set<String> =
            withContext(Dispatchers.IO) {
                val prefix = type.lowercase(Locale.ROOT) + ":"
                // The union of every recorded label for the type, sorted in natural String order,
                // which is case-sensitive.
                genresByContentKey.filterKeys { it.startsWith(prefix) }.values.flatten().toSortedSet()
            }

    // Whether a provider-reported name still describes the title the caller
    // asked for. Placeholder names ("Details", "Movie #…", "Series #…") and
    // empty values count as compatible.
    internal fun isTitleCompatible(providerName: String?, expectedTitle: String?): Boolean {
        val expected = expectedTitle?.trim()?.takeIf { it.isNotEmpty() } ?: return true
        val provider = providerName?.trim()?.takeIf { it.isNotEmpty() } ?: return true
        if (expected.equals("Details", ignoreCase = true) ||
                expected.startsWith("Movie #") ||
                expected.startsWith("Series #") ||
                provider.startsWith("Movie #") ||
                provider.startsWith("Series #")
        ) {
            return true
        }
        // Both names go through titleKey, so "Breaking Bad" and "Breaking Bad (US)" compare equal.
        // If either key is empty, the names are treated as compatible.
        val expectedKey = titleKey(expected)
        val providerKey = titleKey(provider)
        if (expectedKey.isEmpty() || providerKey.isEmpty() || expectedKey == providerKey) return true
        // Keys shorter than 4 characters must match exactly, so "Up" and "Upgrade" are
        // incompatible. Longer keys may contain one another: "darkknight" is within
        // "thedarkknight".
        return expectedKey.length >= 4 &&
                providerKey.length >= 4 &&
                (expectedKey.startsWith(providerKey) ||
                        providerKey.startsWith(expectedKey) ||
                        expectedKey.contains(providerKey) ||
                        providerKey.contains(expectedKey))
    }

    fun isLogoBlocked(url: String?): Boolean {
        val trimmed = url?.trim()?.takeIf { it.isNotBlank() } ?: return false
        return trimmed in logoBlocklist
    }

    fun matchesSelectedGenre(
            type: String,
            rawTitle: String,
            categoryName: String?,
            genre: String?,
            targetGenre: String,
            cinemetaTitles: Set<String>,
    ): Boolean {
        // The provider's own labels are tried first. Then comes the caller's precomputed title
        // set, such as the result of cinemetaTitlesForGenre, and last the recorded genre index for
        // this title.
        if (matchesGenre(categoryName, targetGenre) || matchesGenre(genre, targetGenre)) return true
        val titleKey = titleKey(rawTitle)
        if (titleKey.isEmpty()) return false
        if (titleKey in cinemetaTitles) return true
        val genres = genresByContentKey["${type.lowercase(Locale.ROOT)}:$titleKey"]
        if (genres.isNullOrEmpty()) return false
        return genres.any { matchesGenre(it, targetGenre) }
    }

    // A label matches when it contains the target genre or one of its
    // aliases as a whole word or substring.
    fun matchesGenre(label: String?, targetGenre: String): Boolean {
        if (label.isNullOrBlank() || targetGenre.isBlank()) return false
        val target = targetGenre.trim().lowercase(Locale.ROOT)
        // An unknown target is its own only alias.
        val aliases =
                when (target) {
                    "action" -> listOf("action")
                    "comedy" -> listOf("comedy", "stand-up", "standup")
                    "family", "kids" -> listOf("family", "kids", "children")
                    "horror" -> listOf("horror", "slasher", "supernatural")
                    "fantasy" -> listOf("fantasy")
                    "sci-fi", "scifi", "science fiction" -> listOf("science fiction", "sci-fi", "sci fi", "scifi")
                    "adventure" -> listOf("adventure")
                    "war" -> listOf("war", "military")
                    "anime", "animation" -> listOf("animation", "animated", "anime", "cartoon", "cartoons")
                    "crime" -> listOf("crime", "gangster", "detective")
                    "drama" -> listOf("drama")
                    "music" -> listOf("music", "musical", "concert")
                    "documentary" -> listOf("documentary", "docu", "documentaries")
                    "history" -> listOf("history", "historical", "biography", "biographical")
                    "western" -> listOf("western")
                    "romance" -> listOf("romance", "romantic")
                    "thriller" -> listOf("thriller", "suspense")
                    "mystery" -> listOf("mystery")
                    else -> listOf(target)
                }
        val haystack = label.lowercase(Locale.ROOT)
        // A plain substring also counts, so "war" matches "Warfare" and "docu" matches
        // "Docuseries".
        return aliases.any { alias ->
            Regex("\\b" + Regex.escape(alias) + "\\b").containsMatchIn(haystack) || haystack.contains(alias)
        }
    }

    // Title keys of the Cinemeta movie and series search for [query] (empty below three
    // characters); the title search keeps titles whose key is in this set.
    suspend fun fetchRawSingle(query: String): Set<String> =
            kotlinx.coroutines.coroutineScope { SearchSuggestionsFetcher(query).fetch(this) }

    // Locale-independent title key: the cleaned title reduced to lowercase
    // ASCII letters and digits.
    fun titleKey(title: String): String {
        // Example: "The Matrix (1999)" gives "thematrix". Letters outside a to z are dropped, so
        // "Amélie" gives "amlie" and a title in a non-Latin script gives an empty key, which
        // callers treat as no key.
        val clean = cleanContentTitle(title)
        if (clean.isEmpty()) return ""
        return buildString(clean.length) {
            for (ch in clean) {
                val l = ch.lowercaseChar()
                if (l in 'a'..'z' || l in '0'..'9') append(l)
            }
        }
    }

    // One-decimal 0-10 score. An explicit rating is used as is; otherwise
    // the provider's own score (0-5 scale) is doubled. Null when there is
    // no signal at all.
    fun formatRating(rating: String?, providerRating: Double?): String? {
        // Zero, negative or unparsable ratings are ignored. "7.84" gives "7.8" and "12" is capped
        // to "10.0". Locale.US keeps the decimal point as a dot.
        val providerExplicit = rating?.trim()?.toDoubleOrNull()?.takeIf { it > 0.0 }
        if (providerExplicit != null) {
            return "%.1f".format(Locale.US, providerExplicit.coerceAtMost(10.0))
        }
        if (providerRating != null && providerRating > 0.0) {
            // Example: a provider rating of 4.5 gives "9.0".
            val scaled = providerRating * 2.0
            return "%.1f".format(Locale.US, scaled.coerceAtMost(10.0))
        }
        return null
    }

    // Return a cached SeriesInfo only when its provider-reported name is
    // compatible with the title the caller asked for. Visibly mismatched
    // titles are evicted so the caller re-fetches instead of serving stale
    // detail data.
    fun getCachedSeriesInfo(seriesId: Long, providerId: Int, expectedTitle: String?): SeriesInfo? {
        // The key uses the "id:providerId" format of the cache.
        if (seriesInfoCache.isEmpty()) return null
        val key = "$seriesId:$providerId"
        val seriesInfo = seriesInfoCache[key] ?: return null
        if (!isTitleCompatible(seriesInfo.name, expectedTitle)) {
            seriesInfoCache.remove(key)
            // The enrichment marker is dropped with the entry, so a re-fetched entry is enriched
            // again.
            enrichedSeriesKeys.remove(key)
            return null
        }
        return seriesInfo
    }

    // Cache hits are served only when their provider name matches the title
    // the user originally clicked. The numeric vodId can stay the same when
    // a provider reload re-aliases a stream, so without this check the
    // detail screen would render stale data.
    fun getCachedVodDetail(vodId: Long, providerId: Int, expectedTitle: String?): VodDetail? {
        if (vodDetailCache.isEmpty()) return null
        val key = "$vodId:$providerId"
        val detail = vodDetailCache[key] ?: return null
        if (!isTitleCompatible(detail.name, expectedTitle)) {
            vodDetailCache.remove(key)
            // Removing the enrichedVodKeys entry as well lets the re-fetched detail go through
            // enrichment again.
            enrichedVodKeys.remove(key)
            return null
        }
        return detail
    }

    // Splits a genre label list and merges it into the genre index for the title.
    fun recordGenres(type: String, title: String?, genres: String) {
        if (title.isNullOrBlank() || genres.isBlank()) return
        val titleKey = titleKey(title)
        if (titleKey.isEmpty()) return
        // Example: "Action & Adventure / Drama" gives {"Action", "Adventure", "Drama"}. The labels
        // keep their original case, and matchesGenre lowercases them when comparing.
        val parsed =
                genres.split(',', '/', '|', '&')
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .toSet()
        if (parsed.isEmpty()) return
        val contentKey = "${type.lowercase(Locale.ROOT)}:$titleKey"
        // merge unions the new labels into any existing set atomically for the key, so repeated
        // calls only add labels and never remove them.
        genresByContentKey.merge(contentKey, parsed) { existing, added -> existing + added }
    }

    suspend fun loadSeriesInfo(
            catalogue: CatalogueCache,
            client: XtreamClient?,
            seriesId: Long,
            providerId: Int,
            title: String?,
            categoryName: String?,
            item: SeriesItem?,
    ): SeriesInfo? =
            withContext(Dispatchers.IO) {
                // The work runs on the IO dispatcher. The title falls back to the item's name,
                // then to an empty string, and the item's poster URL is passed along.
                fetchSeriesDetail(catalogue, client, seriesId, providerId, title ?: item?.name.orEmpty(), item?.posterUrl, item)
            }

    // The series detail of the info screen and the previews: the memory cache, the stored panel
    // info and the outside metadata merged (SeriesInfoFetcher), keyed by playlist and series.
    suspend fun fetchSeriesDetail(
            catalogue: CatalogueCache,
            client: XtreamClient?,
            playlistId: Long,
            seriesId: Int,
            title: String,
            posterUrl: String?,
            item: SeriesItem?,
    ): SeriesInfo = SeriesInfoFetcher.fetchSeriesInfo(playlistId, seriesId, item, title, catalogue, client, posterUrl)
}
