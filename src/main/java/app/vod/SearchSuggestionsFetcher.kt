/*
 * Turns a search query into a set of title keys taken from the movie and series catalog searches,
 * and caches non-empty results per query. The exact query is tried first. If it finds nothing,
 * each title variant is tried in turn until one returns keys.
 */
package app.vod

import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.TitleMatcher
import java.net.URLEncoder
import java.util.Locale

class SearchSuggestionsFetcher(private val rawQuery: String) {
    suspend fun fetch(scope: CoroutineScope): Set<String> {
        val query = rawQuery.trim()
        // After trimming, queries shorter than three characters, such as "ab ", return nothing and
        // are never cached.
        if (query.length < 3) return emptySet()

        // The cache key ignores case, so "Matrix" and "matrix" share one entry.
        val cacheKey = query.lowercase(Locale.ROOT)
        MetaLookup.backgroundCache[cacheKey]?.let { return it }

        var result = searchCatalog(scope, query, query, false)
        // Fall back to title variants, accepting only matches that fit the original query
        if (result.isEmpty()) {
            for (variant in TitleMatcher.variants(query)) {
                result = searchCatalog(scope, query, variant, true)
                if (result.isNotEmpty()) break
            }
        }

        // Empty results are not cached, so a later call searches again.
        if (result.isNotEmpty()) {
            MetaLookup.backgroundCache[cacheKey] = result
        }

        return result
    }

    companion object {
        suspend fun searchCatalog(
            scope: CoroutineScope,
            query: String,
            searchTerm: String,
            strict: Boolean
        ): Set<String> {
            // URLEncoder uses form encoding, so spaces become + and are then rewritten as %20 for
            // the path. For example, "star wars" becomes "star%20wars".
            val encoded = URLEncoder.encode(searchTerm, "UTF-8")
                .let { it.replace("+", "%20") }

            val catalogUrls = listOf(
                "https://v3-cinemeta.strem.io/catalog/movie/top/search=" + encoded + ".json",
                "https://v3-cinemeta.strem.io/catalog/series/top/search=" + encoded + ".json"
            )

            val collector = SearchAddonsCollector(catalogUrls)
            // coroutineScope waits for both catalog fetches, and a failure in either one cancels
            // the other and is rethrown here.
            val responses = coroutineScope { collector.collect(this) }

            val keys = java.util.HashSet<String>()

            for (body in responses) {
                // Malformed responses are treated as having no results
                val previewList = runCatching {
                    val parsed = JsonParser.parseString(body)
                    val metasArray = parsed.asJsonObject.getAsJsonArray("metas")
                    if (metasArray != null) {
                        val previews = MetaLookup.gson.fromJson(metasArray, Array<MetaPreview>::class.java)
                        previews?.toList()
                    } else {
                        null
                    }
                }.getOrNull() ?: emptyList()

                for (p in previewList) {
                    // In strict mode, a preview is skipped unless matchTitle returns non-null for
                    // the query, the preview's name, and its comma-joined cast and director names.
                    if (strict) {
                        val cast = p.castNames.joinToString(", ")
                        val director = p.directorNames.joinToString(", ")
                        if (TitleMatcher.matchTitle(query, p.name, cast, director) == null) {
                            continue
                        }
                    }

                    val key = MetaLookup.titleKey(p.name)
                    // Blank keys are dropped, and the set removes duplicates that both catalogs
                    // return.
                    if (key.isNotEmpty()) {
                        keys.add(key)
                    }
                }
            }

            return keys
        }
    }
}
