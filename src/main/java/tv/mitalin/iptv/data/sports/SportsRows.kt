/*
 * Fetches one TheSportsDB endpoint and returns the JSON objects in one named top-level array of
 * its response, behind an in-memory cache shared through TheSportsDbProvider. A fresh cache entry
 * is returned before any network work. On a miss, the call checks a shared rate-limit cooldown
 * and, unless the backend is shared, waits for a spacing slot. It then streams and parses the body
 * under size and record caps and stores the rows with a wall-clock timestamp.
 */
package tv.mitalin.iptv.data.sports

import android.os.SystemClock
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.delay
import okhttp3.Request

/**
 * v2 selects the API whose key travels in a header, root names the field whose array is returned,
 * and ttl is a maximum entry age in milliseconds.
 */
internal suspend fun rows(
    provider: TheSportsDbProvider,
    v2: Boolean,
    path: String,
    parameters: Map<String, String>,
    ttl: Long,
    root: String
): List<JsonObject> {
    // This check runs before the cache lookup, so without live-score support v2 rows are never
    // served, even if cached.
    if (v2 && !provider.supportsLiveScores) {
        throw IllegalArgumentException("Live scores need a premium TheSportsDB key.")
    }
    val url = provider.base.newBuilder().apply {
        // Appends each "/"-separated segment of the API path to the base URL.
        val segments = if (v2) "api/v2/json/$path" else "api/v1/json/${provider.key}/$path"
        addPathSegments(segments)
        parameters.forEach { (key, value) -> addQueryParameter(key, value) }
    }.build()
    // Sorting by key makes the same query in any map order hit one entry, and including base and
    // key keeps different hosts or keys apart.
    val cacheId = "${provider.base}|${provider.key}|$v2|$path|${parameters.entries.sortedBy { it.key }}"
    return provider.requestSlot(cacheId) {
        val live = path == "eventsday.php" ||
            path == "livescore/all" ||
            path == "eventshighlights.php"
        synchronized(TheSportsDbProvider.cache) {
            TheSportsDbProvider.cache[cacheId]
        }?.takeIf {
            // An entry is fresh when younger than ttl, and for the three live feeds it must also
            // be stamped at or after refreshFeedAfter; with ttl 60000, a 30 s old entry is served
            // unless it predates that mark.
            System.currentTimeMillis() - it.first < ttl &&
                !(live && it.first < provider.refreshFeedAfter)
        }?.let { return@requestSlot it.second }

        val now = SystemClock.elapsedRealtime()
        // This runs after the cache lookup, so cached rows are still served while a 429 cooldown
        // is running.
        if (now < TheSportsDbProvider.cooldown) {
            throw IOException("Sports feed is rate limited. Try again in a minute.")
        }
        if (!provider.sharedBackend) {
            // Waits until the booked start and then books the next one 450 ms or 1.1 s later, so a
            // nextRequest 300 ms ahead costs a 300 ms wait.
            delay((TheSportsDbProvider.nextRequest - now).coerceAtLeast(0L))
            TheSportsDbProvider.nextRequest = SystemClock.elapsedRealtime() +
                if (provider.supportsLiveScores) 450L else 1_100L
        }
        val request = Request.Builder()
        request.url(url)
        request.header("Accept", "application/json")
        if (v2) request.header("X-API-KEY", provider.key)
        provider.client.newCall(request.build()).execute().use { response ->
            if (response.code == 429) {
                val retryAt = SystemClock.elapsedRealtime()
                val retryAfter = response.header("Retry-After")
                    ?.toLongOrNull()
                // Only whole seconds are read, clamped to one minute through one hour: "5" gives
                // 60 s, "120" gives 120 s, and a date or an absent header gives 60 s.
                val retrySeconds = retryAfter?.coerceIn(60L, 60L * 60L) ?: 60L
                TheSportsDbProvider.cooldown =
                    retryAt + retrySeconds * 1_000L
                throw IOException("Sports feed is rate limited. Try again later.")
            }
            if (response.code == 401 || response.code == 403) {
                throw IOException("Sports API key was rejected or this feature needs a different plan.")
            }
            if (!response.isSuccessful) {
                throw IOException("Sports feed is unavailable (HTTP ${response.code}).")
            }
            val body = response.body ?: throw IOException("Sports feed returned no data.")
            // OkHttp reports an unknown length as -1, which passes this 8 MiB check.
            if (body.contentLength() > 8_388_608L) {
                throw IOException("Sports response exceeded its size limit.")
            }
            val stream = body.byteStream()
            val rows = ArrayList<JsonObject>()
            JsonReader(InputStreamReader(LimitedSportsStream(stream), Charsets.UTF_8)).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    // Any other field, or a root that holds null or an object, is skipped, so a
                    // response without the array yields an empty list that is still cached.
                    if (reader.nextName() == root && reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Throws once 3000 objects are kept and any further element follows;
                            // elements that are not objects are dropped without counting.
                            if (rows.size >= 3_000) {
                                throw IOException("Sports response exceeded its record limit.")
                            }
                            val element = JsonParser.parseReader(reader)
                            if (element.isJsonObject) rows.add(element.asJsonObject)
                        }
                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            }
            synchronized(TheSportsDbProvider.cache) {
                // Evicts the oldest entries until the cache has room for this response.
                while (TheSportsDbProvider.cache.isNotEmpty() &&
                    (
                        TheSportsDbProvider.cache.size >= 64 ||
                            TheSportsDbProvider.cache.values.sumOf { cached -> cached.second.size } +
                                rows.size > 8_000
                        )
                ) {
                    // Stops once fewer than 64 entries remain and the total row count, including
                    // the new response, is at most 8000.
                    TheSportsDbProvider.cache.remove(TheSportsDbProvider.cache.keys.first())
                }
                TheSportsDbProvider.cache[cacheId] =
                    System.currentTimeMillis() to rows
            }
            rows
        }
    }
}
