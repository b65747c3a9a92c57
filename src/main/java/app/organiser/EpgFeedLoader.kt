/*
 * Loads an XMLTV guide source's channels, and reads a cached feed file instead of fetching when
 * one exists. It chooses the request User-Agent, then looks in the cache directory for metadata
 * under each known client identity. A hit switches the key to that identity. Parsed results go
 * into the loader's shared in-memory map, keyed by identity hash plus the feed file's modification
 * time, so a rewritten file gets a new entry.
 */
package app.organiser

import java.io.File
import java.io.PushbackInputStream
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.RegisteredEpgSource

class EpgFeedLoader(private val repository: EpgSourceLoader, private val source: RegisteredEpgSource, private val defaultUserAgent: String) {
    suspend fun load(scope: CoroutineScope): List<XmltvChannel> {
        val cacheDir = File(repository.context.cacheDir, "epg_feeds")
        // A missing or non-positive id means there is no owning playlist, so its stored agent is
        // skipped.
        val sourcePlaylistId = source.providerPlaylistId?.takeIf { it > 0L }
        val sourcePlaylistAgent = sourcePlaylistId?.let { PlaylistSettingsStore(repository.context).getSettings(it).userAgent }?.takeIf(String::isNotBlank)
        // Client identities whose cached feed may be reused, in order of preference
        val identities = buildSet {
            sourcePlaylistAgent?.let(::add)
            if (!defaultUserAgent.isBlank()) add(defaultUserAgent)
            add("IPTVSmartersPro")
        }
        // The playlist agent comes first, then a non-blank default, then the fixed fallback; with
        // no playlist and a blank default the request uses "IPTVSmartersPro".
        val requestAgent = sourcePlaylistAgent ?: defaultUserAgent.ifBlank { "IPTVSmartersPro" }
        var urlHash = EpgSourceLoader.feedKey(source.url, requestAgent)
        var cacheFile: File? = null
        // Cached feeds are stored as "<identity-hash>.json" metadata next to "<identity-hash>-<body-hash>.feed"
        for (identity in identities) {
            val identityHash = EpgSourceLoader.feedKey(source.url, identity)
            val metadata = runCatching {
                JSONObject(File(cacheDir, "$identityHash.json").bufferedReader().use { it.readText() })
            }.getOrNull()
            val feed = metadata?.optString("hash")
                ?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
                ?.let { File(cacheDir, "$identityHash-$it.feed").takeIf(File::isFile) }
            if (feed != null) {
                urlHash = identityHash
                cacheFile = feed
                break
            }
        }
        // With no cached file the time part is 0, so a network result is stored under "<hash>:0".
        val cacheKey = "$urlHash:${cacheFile?.lastModified() ?: 0L}"
        synchronized(repository.cache) { repository.cache[cacheKey] }?.let { return it }
        val checker = CancellationCheck(0, scope.coroutineContext)
        val values = if (cacheFile == null) {
            val request = Request.Builder()
                .url(source.url)
                .header("User-Agent", requestAgent)
                .build()
            repository.httpClient.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "Guide source returned HTTP ${response.code}." }
                val body = response.body ?: throw IllegalStateException("The guide source returned no data.")
                // A pushback size of 2 lets the first two bytes be peeked and put back before the
                // body is parsed.
                PushbackInputStream(body.byteStream().buffered(), 2).use { stream ->
                    val first = stream.read()
                    val second = stream.read()
                    // Bytes are unread in reverse order so the stream yields first, then second
                    // again.
                    if (second >= 0) stream.unread(second)
                    if (first >= 0) stream.unread(first)
                    // gzip magic bytes 0x1f 0x8b
                    val input = if (first == 31 && second == 139) GZIPInputStream(stream) else stream
                    input.use { repository.parseChannels(it, checker) }
                }
            }
        } else {
            openFeedStream(cacheFile).use { repository.parseChannels(it, checker) }
        }
        synchronized(repository.cache) {
            // At four entries the first key is evicted before the insert; that is the oldest only
            // if the map keeps insertion order.
            if (repository.cache.size >= 4) repository.cache.remove(repository.cache.keys.first())
            repository.cache[cacheKey] = values
        }
        return values
    }
}
