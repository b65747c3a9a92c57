/*
 * Fetches addon resources (manifest, catalog, meta, streams and subtitles) over HTTP and turns
 * their JSON into model objects with Gson. Every public fetch first normalizes the addon URL with
 * splitBase, then appends a resource path and reattaches the addon's query string. It reads the
 * body through getJson, which wraps executeCall and may retry once. Three OkHttp clients share one
 * base configuration and differ only in timeouts. fetchStreams also reads the mutable
 * streamSelectionTimeoutSeconds setting, so changing that value affects later stream fetches from
 * any thread.
 */
package tv.mitalin.iptv.addon

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import tv.mitalin.iptv.data.DiagnosticLog

/**
 * HTTP client for Stremio addons.
 */
object StremioClient {
    /**
     * A single Gson instance is reused for all parsing.
     */
    private val gson = Gson()

    /**
     * Sent as the User-Agent header on every request built by getJson.
     */
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android TV) Mitalin/0.10.1"

    /**
     * Shared HTTP client for addon requests (manifest / catalog / meta /
     * subtitles, and streams when the selection timeout is used).
     */
    private val http: OkHttpClient by lazy {
        // Base client; the other two clients are derived from it with newBuilder, so they share
        // its connection pool and dispatcher.
        OkHttpClient.Builder().apply {
            connectTimeout(15, TimeUnit.SECONDS)
            readTimeout(45, TimeUnit.SECONDS)
            followRedirects(true)
            followSslRedirects(true)
        }.build()
    }

    /**
     * Keeps the 15 s connect timeout but lowers the read timeout from 45 s to 30 s, and sets no
     * call timeout; fetchStreams uses it when useStreamSelectionTimeout is false.
     */
    private val completeStreamHttp: OkHttpClient by lazy {
        http.newBuilder().apply {
            readTimeout(30, TimeUnit.SECONDS)
        }.build()
    }

    /**
     * Fast-fail client used by [fetchMeta] when `boundedList` is set.
     */
    private val fastMetaHttp: OkHttpClient by lazy {
        http.newBuilder().apply {
            connectTimeout(5, TimeUnit.SECONDS)
            readTimeout(5, TimeUnit.SECONDS)
            // callTimeout bounds the whole call, including redirects and the body read, so an
            // enrichment fetch gives up after about 6 s even if each read keeps trickling in.
            callTimeout(6, TimeUnit.SECONDS)
        }.build()
    }

    /** URL-encode an id segment (Stremio magnet URIs contain `&`, `=`, etc.). */
    private fun encode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%3A", ":").replace("%3a", ":")

    /**
     * Perform a request asynchronously and suspend until the response body is read.
     * Returns the body string on success (null otherwise) and the observed HTTP code
     * (-1 when the request failed without a response) so the caller can decide
     * whether a retry is worthwhile. Cancelled by coroutine cancellation.
     */
    private suspend fun executeCall(client: OkHttpClient, request: Request): Pair<String?, Int> =
        suspendCancellableCoroutine { cont ->
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the OkHttp call, which then reaches onFailure; the
        // isActive checks below keep the continuation from being resumed after cancellation.
        cont.invokeOnCancellation { runCatching { call.cancel() } }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // -1 means no response arrived; getJson treats it as worth one retry.
                if (cont.isActive) cont.resume(null to -1)
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response in every case; a non-2xx status yields a null body with
                // the real code, and a failed body read yields null with a success code such as
                // 200.
                val result = response.use { r ->
                    val body = if (r.isSuccessful) runCatching { r.body?.string() }.getOrNull() else null
                    body to r.code
                }
                if (cont.isActive) cont.resume(result)
            }
        })
    }

    /**
     * Runs on the IO dispatcher and makes at most two attempts; the first non-null body wins.
     */
    private suspend fun getJson(url: String, client: OkHttpClient = http): String? =
        withContext(Dispatchers.IO) {
            var lastCode = -1
            for (attempt in 0..1) {
                val req = Request.Builder()
                    .url(url)
                    .header("User-Agent", USER_AGENT)
                    .build()
                val (body, code) = executeCall(client, req)
                if (body != null) return@withContext body
                lastCode = code
                // Only a first-attempt 429, 502, 503, 504 or -1 is retried. For example, a 503
                // waits 800 ms and then tries again, while a 404, or a 200 whose body could not be
                // read, stops at once.
                if (attempt == 0 && lastCode in listOf(429, 502, 503, 504, -1)) {
                    delay(800)
                } else {
                    break
                }
            }
            // Reached when both attempts failed, or when the first failure was not retryable.
            null
        }

    // ----------------------------------------------------------------
    // Manifest
    // ----------------------------------------------------------------

    private fun manifestUrlFor(baseUrl: String): String? {
        val (base, query) = splitBase(baseUrl) ?: return null
        return "$base/manifest.json$query"
    }

    suspend fun fetchManifest(baseUrl: String): AddonManifest? {
        val body = getJson(manifestUrlFor(baseUrl) ?: return null) ?: return null
        // Malformed JSON gives null instead of throwing.
        return runCatching { gson.fromJson(body, AddonManifest::class.java) }.getOrNull()
    }

    // ----------------------------------------------------------------
    // Catalog
    // ----------------------------------------------------------------

    /**
     * Catalog browse. Stremio catalog URLs use `/catalog/<type>/<catalogId>.json`
     * with optional ordered extras such as `search=<query>` or `genre=<value>`
     * before the final `.json` segment.
     */
    suspend fun fetchCatalog(
        baseUrl: String,
        type: String,
        catalogId: String,
        extras: Map<String, String> = emptyMap(),
        skip: Int = 0,
    ): List<MetaPreview>? {
        val (base, query) = splitBase(baseUrl) ?: return null
        val url = buildString {
            append(base)
            append("/catalog/")
            append(type)
            append('/')
            append(encode(catalogId))
            // A LinkedHashMap keeps the caller's extras in order, with skip after them.
            // {genre=Action} with skip=100 gives
            // "/catalog/<type>/<id>/genre=Action&skip=100.json". A skip of 0 or less adds nothing,
            // and a "skip" key already in extras keeps its position but takes the new value.
            val extrasToSend = LinkedHashMap<String, String>()
            extrasToSend.putAll(extras)
            if (skip > 0) extrasToSend["skip"] = skip.toString()
            if (extrasToSend.isNotEmpty()) {
                append('/')
                append(extrasToSend.entries.joinToString("&") { (k, v) ->
                    "${encode(k)}=${encode(v)}"
                })
            }
            append(".json")
            // The addon's own query string goes after ".json", not inside the extras segment.
            append(query)
        }
        val body = getJson(url) ?: return null
        return parseMetaList(body)
    }

    private fun parseMetaList(json: String): List<MetaPreview>? {
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            // A missing "metas" array gives an empty list; null is kept for parse failures.
            val arr = root.getAsJsonArray("metas") ?: return emptyList()
            val type = object : TypeToken<List<MetaPreview>>() {}.type
            val items: List<MetaPreview> = gson.fromJson(arr, type) ?: return null
            // Entries without an id or type are dropped before normalizing.
            items
                .filter { !it.id.isNullOrBlank() && !it.type.isNullOrBlank() }
                .map { item ->
                    val name = item.name?.takeIf { it.isNotBlank() } ?: "Untitled"
                    // A trimmed, non-empty releaseInfo takes priority over year, so the stored
                    // year is whichever of the two is present first.
                    val year = item.releaseInfo?.trim()?.takeIf { it.isNotEmpty() }
                        ?: item.year?.trim()?.takeIf { it.isNotEmpty() }
                    // A blank or missing name becomes "Untitled"; the item is copied only when
                    // name or year actually changed.
                    if (name != item.name || year != item.year) item.copy(name = name, year = year) else item
                }
        } catch (_: Exception) {
            // Any parse error, including a body that is not a JSON object, gives null.
            null
        }
    }

    // ----------------------------------------------------------------
    // Meta
    // ----------------------------------------------------------------

    suspend fun fetchMeta(
        baseUrl: String,
        type: String,
        id: String,
        /** Use the short fast-meta budget when this is only enrichment. */
        boundedList: Boolean = false,
    ): MetaDetail? {
        val (base, query) = splitBase(baseUrl) ?: return null
        val url = "$base/meta/$type/${encode(id)}.json$query"
        // boundedList switches to the 6 s fast client, so an enrichment lookup cannot hold up a
        // list for the full 45 s read timeout.
        val client = if (boundedList) fastMetaHttp else http
        val body = getJson(url, client) ?: return null
        return runCatching {
            val root = JsonParser.parseString(body).asJsonObject
            val metaEl = root.get("meta")
            // Takes the object under "meta" when there is one. Otherwise the whole body is parsed
            // as MetaWrapper, which yields null when "meta" is absent, and any Gson error becomes
            // null through runCatching.
            val detail = if (metaEl != null && metaEl.isJsonObject) {
                gson.fromJson(metaEl, MetaDetail::class.java)
            } else {
                gson.fromJson(body, MetaWrapper::class.java)?.meta
            }
            detail?.let { d ->
                val year = d.releaseInfo?.trim()?.takeIf { it.isNotEmpty() }
                    ?: d.year?.trim()?.takeIf { it.isNotEmpty() }
                // The year is normalized with the same releaseInfo-first rule as catalog items.
                if (year != d.year) d.copy(year = year) else d
            }
        }.getOrNull()
    }

    data class MetaWrapper(val meta: MetaDetail?)

    // ----------------------------------------------------------------
    // Streams
    // ----------------------------------------------------------------

    /**
     * Fetch playback sources. With [useStreamSelectionTimeout] (the default) the
     * shared client is used and, when [isBoundedTimeout], the wait is capped at
     * [streamSelectionTimeoutSeconds]. Otherwise the request runs uncapped on
     * the complete-stream client.
     */
    suspend fun fetchStreams(
        baseUrl: String,
        type: String,
        id: String,
        addonName: String? = null,
        addonLogo: String? = null,
        useStreamSelectionTimeout: Boolean = true,
    ): List<AddonStream> {
        /**
         * elapsedRealtime is monotonic, so the logged ms stays correct across wall-clock changes.
         */
        val tStart = android.os.SystemClock.elapsedRealtime()

        val (base, query) = splitBase(baseUrl)
            ?: run {
                DiagnosticLog.log(
                    "streams", 30,
                    "addon=${addonName ?: "?"} result=empty reason=bad-base-url",
                    "streams",
                )
                return emptyList()
            }

        /**
         * The host is used only for logging; a base that cannot be parsed logs as "?".
         */
        val host = runCatching { java.net.URI(base).host }.getOrNull() ?: "?"
        /**
         * A blank or missing addonName falls back to the host in log lines.
         */
        val addonTag = addonName?.takeIf { it.isNotBlank() } ?: host

        val url = "$base/stream/$type/${encode(id)}.json$query"

        // Optional bounded mode: cap the wait only when a valid selection timeout is set.
        val capMs: Long = if (useStreamSelectionTimeout && isBoundedTimeout()) {
            // With the default of 10 this is 10 000 ms, covering both attempts and the 800 ms
            // retry delay inside getJson.
            streamSelectionTimeoutSeconds.toLong() * 1_000L
        } else {
            // Long.MAX_VALUE makes withTimeoutOrNull effectively unbounded.
            Long.MAX_VALUE
        }
        val client = if (useStreamSelectionTimeout) http else completeStreamHttp
        /**
         * An HTTP failure is mapped to "", so null here means only that the cap expired.
         */
        val body = withTimeoutOrNull(capMs) { getJson(url, client) ?: "" }
        val timedOut = body == null
        val elapsedMs = android.os.SystemClock.elapsedRealtime() - tStart

        /**
         * Both cases return an empty list; only the logged reason tells a timeout from an HTTP
         * failure.
         */
        if (body.isNullOrEmpty()) {
            val reason = if (timedOut) "timeout" else "http"
            DiagnosticLog.log(
                "streams", 30,
                "addon=$addonTag host=$host result=empty reason=$reason ms=$elapsedMs",
                "streams",
            )
            return emptyList()
        }

        /**
         * Each stream is tagged with the addon's name, logo and baseUrl exactly as passed, before
         * any trimming.
         */
        val parsed = parseStreams(body)
            .map { it.copy(addonName = addonName, addonLogo = addonLogo, addonUrl = baseUrl) }
        /**
         * "parsed-empty" covers a body with no usable streams, including JSON that could not be
         * parsed.
         */
        val state = if (parsed.isEmpty()) "parsed-empty" else "ok"
        DiagnosticLog.log(
            "streams", 30,
            "addon=$addonTag host=$host result=$state n=${parsed.size} ms=$elapsedMs",
            "streams",
        )
        return parsed
    }

    /**
     * True when the configured stream-selection timeout is a positive bound.
     * Zero, negative, and values of 30+ seconds disable the gate entirely.
     */
    fun isBoundedTimeout(): Boolean =
        streamSelectionTimeoutSeconds > 0 && streamSelectionTimeoutSeconds < 30

    /**
     * Process-wide stream-selection budget in seconds, applied by [fetchStreams]
     * when [isBoundedTimeout].
     */
    @Volatile
    var streamSelectionTimeoutSeconds: Int = 10

    internal fun parseStreams(body: String): List<AddonStream> {
        return runCatching {
            val root = JsonParser.parseString(body).asJsonObject
            // This return leaves parseStreams directly, because runCatching is inline.
            val arr = root.getAsJsonArray("streams") ?: return emptyList()
            // A stream element that fails to deserialize is skipped, and the rest are kept.
            arr.mapNotNull { el ->
                runCatching { gson.fromJson(el, AddonStream::class.java) }.getOrNull()
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Used only when the body has no "subtitles" array.
     */
    data class SubtitlesWrapper(val subtitles: List<AddonSubtitle>?)

    suspend fun fetchSubtitles(
        baseUrl: String,
        type: String,
        id: String,
        addonName: String? = null,
    ): List<AddonSubtitle> {
        val (base, query) = splitBase(baseUrl) ?: return emptyList()
        val body = getJson("$base/subtitles/$type/${encode(id)}.json$query")
            ?: return emptyList()
        return runCatching {
            val root = JsonParser.parseString(body).asJsonObject
            val arr = root.getAsJsonArray("subtitles")
            val items = if (arr != null) {
                arr.mapNotNull { el ->
                    runCatching { gson.fromJson(el, AddonSubtitle::class.java) }.getOrNull()
                }
            } else {
                // With no "subtitles" key this gives an empty list; any Gson error falls to
                // getOrDefault and also gives an empty list.
                gson.fromJson(body, SubtitlesWrapper::class.java)?.subtitles.orEmpty()
            }
            // An addonName supplied by the addon itself is kept; the caller's value only fills in
            // missing ones.
            items.map { it.copy(addonName = it.addonName ?: addonName) }
        }.getOrDefault(emptyList())
    }

    private fun splitBase(baseUrl: String): Pair<String, String>? {
        val trimmed = baseUrl.trim()
        if (trimmed.isBlank()) return null
        val q = trimmed.indexOf('?')
        val urlPart = if (q >= 0) trimmed.substring(0, q) else trimmed
        val queryPart = if (q >= 0) trimmed.substring(q) else ""
        var baseClean = urlPart.trimEnd('/')
        if (baseClean.endsWith("/manifest.json", ignoreCase = true)) {
            baseClean = baseClean.dropLast("/manifest.json".length)
        }
        // An input of only "/manifest.json", or only slashes, ends up blank and is rejected.
        if (baseClean.isBlank()) return null
        return baseClean to queryPart
    }
}
