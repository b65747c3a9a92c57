/*
 * Signs a device in to plex.tv with a link PIN, then lists the servers on that account and turns
 * one of them into a MediaServerConfig. A caller first calls createPin and shows the code, then
 * polls checkPin with the PIN id until it yields an account token or throws PinExpiredException.
 * That token goes to fetchServerResources, and each returned PlexServerResource can be passed to
 * resolveServerConfig. The companion parsers accept both JSON and XML bodies, and choose XML when
 * the trimmed text starts with '<'. prioritizeConnections ranks a server's connection URIs, and
 * resolveServerConfig probes the top ones against /identity; all instances share two lazily built
 * OkHttp clients.
 */
package tv.mitalin.iptv.server

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.StringReader
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Plex.tv authentication plus server discovery via the account resources API.
 * Candidate URLs are probed later against each server's `/identity` endpoint.
 */
class PlexAuthClient(
    private val clientIdentifierProvider: (() -> String)? = null
) {
    /**
     * Wraps the application context rather than the passed Context in the provider lambda; the
     * stored id is looked up again on every clientId() call.
     */
    constructor(context: Context) : this({
        persistentClientId(context.applicationContext)
    })

    /**
     * Returns the provider's value when it is non-blank; with no provider, or when the provider
     * returns a blank string, requests fall back to DEFAULT_CLIENT_ID.
     */
    private fun clientId(): String = clientIdentifierProvider?.invoke()?.takeIf { it.isNotBlank() } ?: DEFAULT_CLIENT_ID

    /**
     * A link PIN from plex.tv; expiresAtMs is an absolute wall-clock time in milliseconds,
     * computed from the response's expiresIn seconds at parse time.
     */
    data class PlexPin(
        val id: Long,
        val code: String,
        val expiresAtMs: Long
    )

    /**
     * One route to a server as reported by plex.tv; uri is the full base URL used for ranking,
     * while address and port only serve to build an extra plain-http URL for local connections.
     */
    data class PlexResourceConnection(
        val protocol: String,
        val address: String,
        val port: Int,
        val uri: String,
        val local: Boolean,
        val relay: Boolean,
        val ipv6: Boolean
    )

    /**
     * A server entry from the account resources list; the parsers keep only devices that provide
     * "server", have a non-blank accessToken and have at least one connection with a non-blank
     * uri.
     */
    data class PlexServerResource(
        val name: String,
        val machineIdentifier: String,
        val accessToken: String,
        val owned: Boolean,
        val connections: List<PlexResourceConnection>
    )

    /**
     * Thrown by checkPin when plex.tv answers 404 or 410 for the PIN, so callers can tell an
     * expired code from other failures.
     */
    class PinExpiredException(message: String) : IllegalStateException(message)

    /**
     * Posts an empty body to the pins endpoint; a non-2xx status or an unparseable body becomes a
     * failed Result instead of a thrown exception.
     */
    suspend fun createPin(): Result<PlexPin> = withContext(Dispatchers.IO) {
        runCatching {
            val request = plexTvRequest(
                url = "$PLEX_API_BASE/pins?strong=false",
                withBody = true
            )
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    error("Plex PIN request failed (HTTP ${response.code})")
                }
                parsePinCreateResponse(body) ?: error("Unexpected response from Plex PIN service")
            }
        }
    }

    /**
     * Unlike createPin, this does not wrap errors in Result: network failures, expiry and 401/403
     * all propagate as exceptions to the poller. Other non-2xx statuses return null, the same
     * result as a body whose PIN has no authToken yet.
     */
    suspend fun checkPin(pinId: Long): String? = withContext(Dispatchers.IO) {
        val request = plexTvRequest("$PLEX_API_BASE/pins/$pinId")
        http.newCall(request).execute().use { response ->
            if (response.code == 404 || response.code == 410) {
                throw PinExpiredException("Plex link code expired. Please try again.")
            }
            if (response.code == 401 || response.code == 403) {
                throw IllegalStateException("Plex PIN authorization was rejected (HTTP ${response.code}).")
            }
            if (!response.isSuccessful) return@use null
            parsePinCheckResponse(response.body?.string().orEmpty())
        }
    }

    /**
     * Fetches the account's resource list from clients.plex.tv first and plex.tv second; the first
     * base that returns a non-blank 2xx body wins, and the other base is then not contacted.
     */
    suspend fun fetchServerResources(
        accountToken: String
    ): Result<List<PlexServerResource>> = withContext(Dispatchers.IO) {
        runCatching {
            val token = accountToken.trim()
            require(token.isNotBlank()) { "Plex account token is missing" }
            // Holds the status of the most recent attempt so the final error message and the
            // rethrow check below can read it; it stays 0 if no request got a response.
            var lastCode = 0
            val body = listOf(CLIENTS_API_BASE, PLEX_API_BASE).firstNotNullOfOrNull { base ->
                runCatching {
                    val suffix = "includeHttps=1&includeRelay=1&includeIPv6=1"
                    http.newCall(
                        plexTvRequest(
                            url = "$base/resources?$suffix",
                            token = token
                        )
                    ).execute().use { response ->
                        lastCode = response.code
                        if (response.code == 401 || response.code == 403) {
                            error("Plex sign-in rejected (HTTP ${response.code})")
                        }
                        if (!response.isSuccessful) return@use null
                        response.body?.string()
                    }
                }.getOrElse { err ->
                    if (err is IllegalStateException && listOf(401, 403).contains(lastCode)) {
                        throw err
                    }
                    null
                }?.takeIf { it.isNotBlank() }
            } ?: error(
                if (lastCode > 0) "Unable to list Plex servers (HTTP $lastCode)"
                else "Unable to reach plex.tv"
            )
            // An unrecognized or malformed body parses to an empty list rather than a failure.
            parseResourcesResponse(body)
        }
    }

    /**
     * Builds a [MediaServerConfig] for [resource]: probes up to eight prioritized
     * connections against `/identity` in parallel and prefers the highest-ranked
     * one that answers, falling back to the top-ranked URL.
     */
    suspend fun resolveServerConfig(resource: PlexServerResource): MediaServerConfig? = withContext(Dispatchers.IO) {
        // The URLs arrive sorted best-first, with trailing slashes trimmed and duplicates removed,
        // so list position is the preference order.
        val orderedUrls = prioritizeConnections(resource.connections)
        // A resource with no http(s) connection or no server token yields null rather than a
        // config.
        if (orderedUrls.isEmpty() || resource.accessToken.isBlank()) return@withContext null
        val bestUrl = coroutineScope {
            // Each of the first eight URLs is probed concurrently on the IO dispatcher, and the
            // answering URL with the smallest index wins, not the fastest one. Example: if indexes
            // 0 and 2 fail while 1 and 3 answer, index 1 is chosen even if 3 replied first. When
            // none answer, the top-ranked URL is used unprobed.
            orderedUrls.take(8)
                .mapIndexed { index, baseUrl ->
                    async {
                        if (probeCandidate(baseUrl, resource.accessToken, clientId())) {
                            index to baseUrl
                        } else {
                            null
                        }
                    }
                }
                .awaitAll()
                .filterNotNull()
                .minByOrNull { it.first }
                ?.second
        } ?: orderedUrls.first()

        // bestUrl always comes from orderedUrls, so this is only a reordering of that list with
        // the chosen URL moved to the front, and it stays within MAX_CANDIDATE_URLS.
        val candidateUrls = (listOf(bestUrl) + orderedUrls)
            .distinct()
            .take(MAX_CANDIDATE_URLS)

        // The id is the first ten hex characters of a random UUID, so every call produces a new
        // config id even for the same server; machineIdentifier is copied from the resource
        // unchanged.
        MediaServerConfig(
            id = UUID.randomUUID().toString().replace("-", "").take(10),
            type = ServerType.PLEX,
            name = resource.name.ifBlank { "Plex Server" },
            baseUrl = bestUrl.trimEnd('/'),
            accessToken = resource.accessToken,
            machineIdentifier = resource.machineIdentifier,
            enabled = true,
            candidateUrls = candidateUrls
        )
    }

    /**
     * Builds every plex.tv request with the same client headers. The token header is added only
     * when a non-blank token is given. withBody switches from GET to a POST with an empty body,
     * which createPin uses.
     */
    private fun plexTvRequest(
        url: String,
        token: String? = null,
        withBody: Boolean = false
    ): Request = Request.Builder()
        .url(url)
        .addHeader("Accept", "application/json")
        .addHeader("X-Plex-Client-Identifier", clientId())
        .addHeader("X-Plex-Product", "Mitalin IPTV")
        .addHeader("X-Plex-Version", "0.10.33")
        .addHeader("X-Plex-Platform", "Android")
        .addHeader("X-Plex-Device", Build.MODEL ?: "Android")
        .apply {
            if (!token.isNullOrBlank()) {
                addHeader("X-Plex-Token", token.trim())
            }
            if (withBody) {
                post(okhttp3.RequestBody.create(null, ByteArray(0)))
            } else {
                get()
            }
        }
        .build()

    /**
     * Returns true only for a 2xx /identity response within probeHttp's limits; any exception,
     * including a malformed URL or a timeout, counts as false. It sends the per-server token, not
     * the account token.
     */
    private fun probeCandidate(baseUrl: String, token: String, clientId: String): Boolean {
        return runCatching {
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/identity")
                .addHeader("Accept", "application/json")
                .addHeader("X-Plex-Token", token)
                .addHeader("X-Plex-Client-Identifier", clientId)
                .addHeader("X-Plex-Product", "Mitalin IPTV")
                .addHeader("X-Plex-Version", "0.10.33")
                .addHeader("X-Plex-Platform", "Android")
                .get()
                .build()
            probeHttp.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    companion object {
        private const val DEFAULT_CLIENT_ID = "mitalin-android-tv"
        private const val PLEX_API_BASE = "https://plex.tv/api/v2"
        private const val CLIENTS_API_BASE = "https://clients.plex.tv/api/v2"
        const val MAX_CANDIDATE_URLS = 16

        /**
         * Created lazily, once, and shared by all instances for plex.tv calls; redirects are
         * followed, so callers see the final response.
         */
        private val http: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }

        /**
         * A probe client with short timeouts. callTimeout caps each whole probe at five seconds,
         * so the parallel probes in resolveServerConfig end in about that time even if a host
         * stalls.
         */
        private val probeHttp: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .callTimeout(5, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }

        /**
         * Returns the id saved under plex_client_id. On first use it creates a random UUID with a
         * "mitalin-" prefix and saves it, so later launches present the same client identifier to
         * plex.tv.
         */
        private fun persistentClientId(context: Context): String {
            val prefs = context.getSharedPreferences("plex_auth_prefs", Context.MODE_PRIVATE)
            val saved = prefs.getString("plex_client_id", null)
            if (!saved.isNullOrBlank()) return saved
            val owned = "mitalin-${UUID.randomUUID()}"
            prefs.edit { putString("plex_client_id", owned) }
            return owned
        }

        /**
         * Accepts either an XML root element carrying id, code and expiresIn attributes or a JSON
         * object with the same fields; a missing id or a blank code gives null, which createPin
         * turns into an error.
         */
        internal fun parsePinCreateResponse(body: String): PlexPin? {
            val trimmed = body.trim()
            if (trimmed.isEmpty()) return null
            return if (trimmed.startsWith("<")) {
                val root = parseXmlDocument(trimmed)?.documentElement ?: return null
                val id = root.getAttribute("id").toLongOrNull() ?: return null
                val code = root.getAttribute("code").trim()
                if (code.isBlank()) return null
                // A missing or non-numeric expiresIn defaults to 900 seconds; for example, a
                // response parsed at time T ms expires at T + 900000.
                val expiresIn = root.getAttribute("expiresIn").toLongOrNull() ?: 900L
                PlexPin(id, code, System.currentTimeMillis() + (expiresIn * 1000L))
            } else {
                runCatching {
                    val json = JSONObject(trimmed)
                    val id = json.optLong("id", 0L).takeIf { it > 0L } ?: return@runCatching null
                    val code = json.optString("code").trim()
                    if (code.isBlank()) return@runCatching null
                    // JSON ids must be positive, and expiresIn is raised to at least 30 seconds,
                    // so an expiresIn of 0 gives an expiry 30000 ms after parsing.
                    val expiresIn = json.optLong("expiresIn", 900L).coerceAtLeast(30L)
                    PlexPin(id, code, System.currentTimeMillis() + (expiresIn * 1000L))
                }.getOrNull()
            }
        }

        /**
         * Returns the authToken once the PIN has been linked; an empty body, malformed text, a
         * missing attribute or a blank token all give null.
         */
        internal fun parsePinCheckResponse(body: String): String? {
            val trimmed = body.trim()
            if (trimmed.isEmpty()) return null
            return if (trimmed.startsWith("<")) {
                parseXmlDocument(trimmed)?.documentElement?.getAttribute("authToken")?.trim()?.takeIf { it.isNotBlank() }
            } else {
                runCatching {
                    val json = JSONObject(trimmed)
                    // JSON null is checked separately because org.json's optString renders it as
                    // the text "null"; that literal string is rejected as well.
                    if (json.isNull("authToken")) null
                    else json.optString("authToken").trim().takeIf { it.isNotBlank() && it != "null" }
                }.getOrNull()
            }
        }

        /**
         * Dispatches on the first non-blank character: '<' means XML, and anything else is tried
         * as JSON.
         */
        internal fun parseResourcesResponse(body: String): List<PlexServerResource> {
            val trimmed = body.trim()
            if (trimmed.isEmpty()) return emptyList()
            return if (trimmed.startsWith("<")) {
                parseResourcesXml(trimmed)
            } else {
                parseResourcesJson(trimmed)
            }
        }

        /**
         * Any JSON error anywhere discards the whole list, not just the bad entry.
         */
        private fun parseResourcesJson(body: String): List<PlexServerResource> = runCatching {
            // Accepts three shapes: a bare array of devices, an object with MediaContainer.Device,
            // or an object with a resources array; any other object gives no devices.
            val devices = when {
                body.startsWith("[") -> JSONArray(body)
                else -> {
                    val root = JSONObject(body)
                    root.optJSONObject("MediaContainer")?.optJSONArray("Device")
                        ?: root.optJSONArray("resources")
                        ?: JSONArray()
                }
            }
            buildList {
                for (index in 0 until devices.length()) {
                    val resource = devices.optJSONObject(index) ?: continue
                    val provides = resource.optString("provides").lowercase()
                    // provides is a comma-separated list, lowercased first so matching ignores
                    // case; for example "client,Server" passes while "player" is skipped.
                    if (!provides.split(',').any { it.trim() == "server" }) continue
                    val token = resource.optString("accessToken").trim()
                    if (token.isBlank()) continue
                    val connections = buildList {
                        val array = resource.optJSONArray("connections")
                            ?: resource.optJSONArray("Connection")
                            ?: JSONArray()
                        for (connIndex in 0 until array.length()) {
                            val conn = array.optJSONObject(connIndex) ?: continue
                            val uri = conn.optString("uri").trim()
                            val address = conn.optString("address").trim()
                            // Entries without a uri are skipped; a blank address is kept as is.
                            if (uri.isBlank()) continue
                            // Flags accept either a JSON boolean or the number 1. ipv6 is also set
                            // whenever the address contains a colon, so an IPv6 literal counts
                            // even without the flag. port defaults to 32400 when absent.
                            add(
                                PlexResourceConnection(
                                    protocol = conn.optString("protocol").trim(),
                                    address = address,
                                    port = conn.optInt("port", 32400),
                                    uri = uri,
                                    local = conn.optBoolean("local", false) || conn.optInt("local", 0) == 1,
                                    relay = conn.optBoolean("relay", false) || conn.optInt("relay", 0) == 1,
                                    ipv6 = conn.optBoolean("IPv6", false) ||
                                        conn.optBoolean("ipv6", false) ||
                                        address.contains(':')
                                )
                            )
                        }
                    }
                    // A server whose connections all lacked a uri is dropped.
                    if (connections.isEmpty()) continue
                    add(
                        PlexServerResource(
                            name = resource.optString("name").trim().ifBlank { "Plex Server" },
                            machineIdentifier = resource.optString("clientIdentifier").trim(),
                            accessToken = token,
                            owned = resource.optBoolean("owned", false) ||
                                resource.optInt("owned", 0) == 1,
                            connections = connections
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())

        /**
         * Mirrors the JSON parser for XML bodies; an unparseable document gives an empty list.
         */
        private fun parseResourcesXml(body: String): List<PlexServerResource> {
            val document = parseXmlDocument(body) ?: return emptyList()
            // getElementsByTagName searches the whole tree, so Device elements are found at any
            // nesting depth.
            val devices = document.getElementsByTagName("Device")
            return buildList {
                for (index in 0 until devices.length) {
                    val element = devices.item(index) as? Element ?: continue
                    val provides = element.getAttribute("provides").lowercase()
                    if (!provides.split(',').any { it.trim() == "server" }) continue
                    val token = element.getAttribute("accessToken").trim()
                    if (token.isBlank()) continue
                    val connections = buildList {
                        // Only Connection elements below this Device are read, at any depth
                        // beneath it.
                        val connectionNodes = element.getElementsByTagName("Connection")
                        for (connIndex in 0 until connectionNodes.length) {
                            val conn = connectionNodes.item(connIndex) as? Element ?: continue
                            val uri = conn.getAttribute("uri").trim()
                            if (uri.isBlank()) continue
                            // Boolean attributes count as true for "1" or any casing of "true"; a
                            // missing attribute reads as an empty string and therefore as false.
                            val local = conn.getAttribute("local") == "1" ||
                                conn.getAttribute("local").equals("true", ignoreCase = true)
                            val relay = conn.getAttribute("relay") == "1" ||
                                conn.getAttribute("relay").equals("true", ignoreCase = true)
                            val ipv6 = conn.getAttribute("IPv6") == "1" ||
                                conn.getAttribute("IPv6").equals("true", ignoreCase = true) ||
                                conn.getAttribute("address").contains(':')
                            add(
                                PlexResourceConnection(
                                    protocol = conn.getAttribute("protocol").trim(),
                                    address = conn.getAttribute("address").trim(),
                                    port = conn.getAttribute("port").toIntOrNull() ?: 32400,
                                    uri = uri,
                                    local = local,
                                    relay = relay,
                                    ipv6 = ipv6
                                )
                            )
                        }
                    }
                    if (connections.isEmpty()) continue
                    add(
                        PlexServerResource(
                            name = element.getAttribute("name").trim().ifBlank { "Plex Server" },
                            machineIdentifier = element.getAttribute("clientIdentifier").trim(),
                            accessToken = token,
                            owned = element.getAttribute("owned") == "1" ||
                                element.getAttribute("owned").equals("true", ignoreCase = true),
                            connections = connections
                        )
                    )
                }
            }
        }

        /**
         * Returns null on any parse error. Doctype declarations are disallowed, and external
         * entities and entity expansion are turned off. Each setFeature is wrapped separately, so
         * a parser lacking one feature still applies the others and still parses.
         */
        internal fun parseXmlDocument(xml: String): Document? = runCatching {
            DocumentBuilderFactory.newInstance().apply {
                runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                isExpandEntityReferences = false
            }.newDocumentBuilder().parse(InputSource(StringReader(xml)))
        }.getOrNull()

        /**
         * Turns connections into a ranked, deduplicated list of at most MAX_CANDIDATE_URLS base
         * URLs; URIs that are not http or https are dropped.
         */
        fun prioritizeConnections(connections: List<PlexResourceConnection>): List<String> {
            data class RankedUrl(val url: String, val tier: Int, val ipv6Penalty: Int)

            val ranked = connections.flatMap { conn ->
                val uri = conn.uri.trim().trimEnd('/')
                if (!uri.startsWith("http://", ignoreCase = true) &&
                    !uri.startsWith("https://", ignoreCase = true)
                ) {
                    return@flatMap emptyList<RankedUrl>()
                }
                val https = uri.startsWith("https://", ignoreCase = true)
                /**
                 * A lower tier sorts first: local https 0, local http 1, remote https 2, relay
                 * https 3, remote http 4, relay http 5.
                 */
                val tier = when {
                    conn.local && !conn.relay && https -> 0
                    conn.local && !conn.relay && !https -> 1
                    !conn.local && !conn.relay && https -> 2
                    conn.relay && https -> 3
                    !conn.relay && !https -> 4
                    else -> 5
                }
                /**
                 * Within a tier, IPv6 connections sort after IPv4 ones; sortedWith is stable, so
                 * equal entries keep their input order.
                 */
                val ipv6Penalty = if (conn.ipv6) 1 else 0
                buildList {
                    add(RankedUrl(uri, tier, ipv6Penalty))
                    if (conn.local && !conn.relay && https && conn.address.isNotBlank()
                        && ServerStore.isLocalHost(conn.address)
                    ) {
                        val address = conn.address.trim()
                        // IPv6 literals are wrapped in brackets for URL syntax; an address
                        // containing ':' that already starts with '[' is left alone.
                        val host = when {
                            address.contains(':') && !address.startsWith("[") ->
                                "[$address]"
                            else -> address
                        }
                        val port = if (conn.port > 0) conn.port else 32400
                        add(RankedUrl("http://$host:$port", 1, ipv6Penalty))
                    }
                }
            }

            // distinct runs after sorting, so when the same URL appears at two tiers the
            // better-ranked copy is kept; the cap then applies to unique URLs.
            return ranked
                .sortedWith(compareBy({ it.tier }, { it.ipv6Penalty }))
                .map { it.url }
                .distinct()
                .take(MAX_CANDIDATE_URLS)
        }
    }
}
