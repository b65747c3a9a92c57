/*
 * Looks up MDBList ratings for an IMDb id. It returns a summary already held in
 * ScrobbleSync.pendingScrobbles, or else fetches, parses and possibly stores one there. Nothing is
 * looked up unless the mdblist integration is configured and ratings are enabled. A bad status, an
 * unparsable body or an exception while parsing yields null.
 */
package app.tracking

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

internal suspend fun fetchRatings(imdbId: String, context: Context, baseUrl: String): MdbListRatingsSummary? {
    // Only imdb ids (tt...) are looked up
    val key = imdbId.trim()
    if (!key.startsWith("tt", ignoreCase = true)) return null
    // The integration config is reloaded from IntegrationsStore on each call.
    val config = run {
        val integrationsStore = IntegrationsStore(context)
        integrationsStore.loadIntegrations(baseUrl).mdblist
    }
    if (!config.isConfigured || !config.ratingsEnabled) return null
    // A stored summary is returned before any network call, keyed by the trimmed id.
    val pending = ScrobbleSync.pendingScrobbles[key]
    if (pending != null) {
        return pending
    }
    val url = "https://api.mdblist.com/imdb/$key".toHttpUrlOrNull()!!
        .newBuilder()
        .addQueryParameter("apikey", config.apiKey.trim())
        .build()
    val request = okhttp3.Request.Builder().url(url).get().build()
    // runCatching turns exceptions during the call or parsing into a null result, such as asInt on
    // a non-numeric string.
    return runCatching {
        ScrobbleSync.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val obj = ScrobbleSync.gson.fromJson(
                response.body?.string().orEmpty(),
                JsonObject::class.java
            ) ?: return null
            // A missing or non-array ratings field yields a summary with every field null.
            val ratings = obj.get("ratings")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
            var imdbScore: String? = null
            var tmdbImdb: Int? = null
            var tmdbTv: Int? = null
            var tmdbMedia: Int? = null
            var mdblistScore: Int? = null
            var letterboxdScore: Double? = null
            ratings.forEach { element ->
                if (!element.isJsonObject) return@forEach
                val item = element.asJsonObject
                // A missing or null source becomes an empty string, which matches no branch, so
                // that element is skipped.
                val source = item.get("source")?.takeIf { !it.isJsonNull }?.asString
                    ?.lowercase() ?: ""
                val value = item.get("value")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }
                // Each source fills one summary field: imdb goes to imdbRating, tmdb to
                // tmdbRating, trakt to traktRating, tomatoes to rottenTomatoesRating, metacritic
                // to metacriticRating and letterboxd to letterboxdRating. Zero or negative values
                // leave the field null.
                when (source) {
                    "imdb" -> {
                        if (value != null) {
                            val v = value.asDouble
                            // IMDb scores become one-decimal strings with a US decimal point, so
                            // 7.84 gives "7.8".
                            if (v > 0.0) imdbScore = String.format(Locale.US, "%.1f", v)
                        }
                    }
                    "tmdb" -> {
                        if (value != null) {
                            val v = value.asInt
                            if (v > 0) tmdbImdb = v
                        }
                    }
                    "trakt" -> {
                        if (value != null) {
                            val v = value.asInt
                            if (v > 0) tmdbTv = v
                        }
                    }
                    "tomatoes" -> {
                        if (value != null) {
                            val v = value.asInt
                            if (v > 0) tmdbMedia = v
                        }
                    }
                    "letterboxd" -> {
                        if (value != null) {
                            val v = value.asDouble
                            if (v > 0.0) letterboxdScore = v
                        }
                    }
                    "metacritic" -> {
                        if (value != null) {
                            val v = value.asInt
                            if (v > 0) mdblistScore = v
                        }
                    }
                }
            }
            val result = MdbListRatingsSummary(
                imdbRating = imdbScore,
                tmdbRating = tmdbImdb,
                traktRating = tmdbTv,
                rottenTomatoesRating = tmdbMedia,
                metacriticRating = mdblistScore,
                letterboxdRating = letterboxdScore
            )
            // Only summaries with an imdb, tmdb or tomatoes value are stored. A summary with just
            // trakt, metacritic or letterboxd scores is fetched again next time.
            if (imdbScore != null || tmdbImdb != null || tmdbMedia != null) {
                ScrobbleSync.pendingScrobbles[key] = result
            }
            result
        }
    }.getOrNull()
}
