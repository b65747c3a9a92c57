/*
 * Searches a Plex server for movies and shows by combining the flat search, the hub search and the
 * pages of up to four matched people. searchBody first runs one pass with the literal trimmed
 * text. Only when that pass finds nothing does it try the TitleMatcher alternative spellings. In
 * that case it follows people only when their names match the query, and keeps only results that
 * match by title, cast or director. Every source goes through parseMetadataArray, and duplicates
 * by type and id are dropped in first-seen order. An exception anywhere except a person-page
 * request yields an empty list.
 */
package tv.mitalin.iptv.server

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.TitleMatcher
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Keeps only movies and shows; Plex "show" entries become "series" previews.
private fun PlexClient.parseMetadataArray(
    config: MediaServerConfig,
    array: JSONArray?,
): List<MetaPreview> {
    if (array == null) return emptyList()
    val previews = ArrayList<MetaPreview>()
    for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: continue
        val itemType = item.optString("type").lowercase(Locale.US)
        if (itemType == "movie" || itemType == "show") {
            val previewType = if (itemType == "show") "series" else "movie"
            parseMetaPreview(config, item, previewType)?.let { previews += it }
        }
    }
    return previews
}

/**
 * Runs both endpoints for one term. The query is used only in strict mode, to check person names.
 * The returned list can hold the same item more than once.
 */
private fun PlexClient.searchTermOnce(
    config: MediaServerConfig,
    query: String,
    scope: CoroutineScope,
    term: String,
    strictFuzzy: Boolean = false,
): List<MetaPreview> {
    val encoded = URLEncoder.encode(term, "UTF-8")
    val results = mutableListOf<MetaPreview>()

    // Asks the flat search for up to 40 items. A failed status or blank body skips this source,
    // but malformed JSON throws.
    val searchUrl = "${config.baseUrl}/search?query=$encoded&X-Plex-Container-Size=40"
    val searchText = PlexClient.http.newCall(buildRequest(searchUrl, config)).execute().use { rsp ->
        if (rsp.isSuccessful) rsp.body?.string() else null
    }
    if (searchText != null && searchText.isNotBlank()) {
        val mc = JSONObject(searchText)
            .optJSONObject("MediaContainer")
        results += parseMetadataArray(config, mc?.optJSONArray("Metadata"))
    }

    // The hub search groups its results. Movie and show items from every hub are kept, and person,
    // actor or director hubs also supply links to follow.
    val hubUrl =
        "${config.baseUrl}/hubs/search?query=$encoded&limit=20&includeCollections=1"
    val hubText = PlexClient.http.newCall(buildRequest(hubUrl, config)).execute().use { rsp ->
        if (rsp.isSuccessful) rsp.body?.string() else null
    }
    if (hubText != null && hubText.isNotBlank()) {
        val mc = JSONObject(hubText)
            .optJSONObject("MediaContainer")
        val hubs = mc?.optJSONArray("Hub")
        if (hubs != null) {
            val personHrefs = mutableListOf<String>()

            for (index in 0 until hubs.length()) {
                val hub = hubs.optJSONObject(index) ?: continue
                val hubType = hub.optString("type").lowercase(Locale.US)
                results += parseMetadataArray(config, hub.optJSONArray("Metadata"))

                if (hubType == "person" || hubType == "actor" || hubType == "director") {
                    // Person entries may sit under Directory or Metadata, and the name is taken
                    // from tag, else title.
                    val directory = hub.optJSONArray("Directory")
                        ?: hub.optJSONArray("Metadata")
                    directory?.let { array ->
                        for (itemIndex in 0 until array.length()) {
                            val item = array.optJSONObject(itemIndex) ?: continue
                            val name = item.optString("tag")
                                .ifBlank { item.optString("title") }
                            // In strict mode only people whose name matches the query are followed.
                            if (strictFuzzy) {
                                val parsedQuery = TitleMatcher.parseQuery(query)
                                val match = parsedQuery?.let { TitleMatcher.matchName(it, name, false) }
                                if (match == null) {
                                    continue
                                }
                            }
                            val key = item.optString("key").ifBlank { null }
                            // Only keys starting with a slash are collected. The cap of four
                            // counts across all person hubs, so later people are ignored.
                            if (key != null && key.startsWith("/") && personHrefs.size < 4) {
                                personHrefs += key
                            }
                        }
                    }
                }
            }

            // Each person link is fetched in turn. Links starting with http are used as they are,
            // and others are appended to the base URL.
            for (href in personHrefs) {
                val hrefUrl = if (href.startsWith("http")) {
                    href
                } else {
                    config.baseUrl + href
                }
                // A failed request is swallowed so one person page cannot abort the search, but
                // malformed JSON below still throws.
                val hrefText = runCatching {
                    PlexClient.http.newCall(buildRequest(hrefUrl, config)).execute().use { hrefResponse ->
                        if (hrefResponse.isSuccessful) hrefResponse.body?.string() else null
                    }
                }.getOrNull()
                if (hrefText != null && hrefText.isNotBlank()) {
                    val hrefContainer = JSONObject(hrefText)
                        .optJSONObject("MediaContainer")
                    results += parseMetadataArray(config, hrefContainer?.optJSONArray("Metadata"))
                }
            }
        }
    }

    return results
}

suspend fun PlexClient.searchBody(
    query: String,
    config: MediaServerConfig,
    scope: CoroutineScope,
): List<MetaPreview> {
    val trimmed = query.trim()
    // A blank query returns an empty list without sending any request.
    if (trimmed.isEmpty()) return emptyList()

    // Any network or JSON exception makes the whole search return an empty list rather than
    // partial results.
    return runCatching {
        val main = searchTermOnce(config, trimmed, scope, trimmed)
        val results = if (main.isNotEmpty()) {
            main
        } else {
            // Falls back to alternative spellings, keeping the first one that yields matching results.
            val strictApplied = TitleMatcher.alternateQueries(trimmed)
                .asSequence()
                .mapNotNull { alt ->
                    searchTermOnce(config, trimmed, scope, alt, strictFuzzy = true)
                        .filter { preview ->
                            TitleMatcher.matchCandidate(
                                trimmed,
                                preview.name,
                                preview.castNames.joinToString(", "),
                                preview.directorNames.joinToString(", "),
                            ) != null
                        }
                        .takeIf { it.isNotEmpty() }
                }
                .firstOrNull()
            // If no alternative yields matches, main is returned, which is empty here.
            strictApplied ?: main
        }

        // Keeps the first occurrence of each type and id pair, so an item found by both endpoints
        // appears once, in flat-search order.
        val seen = HashSet<String>()
        results.filter { seen.add("${it.type}_${it.id}") }
    }.getOrDefault(emptyList())
}
