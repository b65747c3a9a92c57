/*
 * Loads the set of title keys for one genre from three Cinemeta catalog orderings fetched
 * concurrently, and caches that set per type and lowercased genre. Each parsed title also gets the
 * requested genre recorded against it in MetaLookup.
 */
package app.vod

import com.google.gson.JsonParser
import kotlinx.coroutines.coroutineScope
import java.net.URLEncoder
import java.util.Locale
import tv.mitalin.iptv.addon.MetaPreview

class CinemetaGenreLoader(private val rawType: String, private val genreInput: String) {
    suspend fun load(): Set<String> {
        // Any type other than series, in any letter case, falls back to movie.
        val metaType = if (rawType.equals("series", ignoreCase = true)) "series" else "movie"
        val genre = genreInput.trim()
        if (genre.isEmpty()) return emptySet()
        val cacheKey = "$metaType:${genre.lowercase(Locale.ROOT)}"
        MetaLookup.cinemetaTitlesByGenre[cacheKey]?.let { return it }
        // URLEncoder turns spaces into plus signs, which are swapped for %20, so "Sci Fi" becomes
        // Sci%20Fi in the path.
        val encodedGenre = URLEncoder.encode(genre, "UTF-8").replace("+", "%20")
        val urls = listOf(
                "https://v3-cinemeta.strem.io/catalog/$metaType/top/genre=$encodedGenre.json",
                "https://v3-cinemeta.strem.io/catalog/$metaType/imdbRating/genre=$encodedGenre.json",
                "https://v3-cinemeta.strem.io/catalog/$metaType/year/genre=$encodedGenre.json",
        )
        val responses = coroutineScope { AsyncStringCollector(urls).collect(this) }
        val keys = HashSet<String>()
        for (body in responses) {
            // A body that fails to parse yields an empty list instead of aborting the remaining
            // responses.
            val metas = runCatching {
                val json = JsonParser.parseString(body).asJsonObject
                MetaLookup.gson.fromJson(json.getAsJsonArray("metas"), Array<MetaPreview>::class.java)?.toList()
            }.getOrNull().orEmpty()
            for (meta in metas) {
                val key = MetaLookup.titleKey(meta.name)
                if (key.isEmpty()) continue
                keys.add(key)
                // Every title from this catalog belongs to the requested genre, so it is added to its list.
                MetaLookup.recordGenres(metaType, meta.name, (meta.genres ?: emptyList()).plus(genre).distinct().joinToString(", "))
            }
        }
        // Empty results are not cached, so a later call for the same genre tries the network
        // again.
        if (keys.isNotEmpty()) MetaLookup.cinemetaTitlesByGenre[cacheKey] = keys
        return keys
    }
}
