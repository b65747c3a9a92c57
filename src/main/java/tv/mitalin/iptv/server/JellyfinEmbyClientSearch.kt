/*
 * Searches a media server for movies and series by title and by person, and marks items played or
 * unplayed. search runs a title query and a person lookup. If the exact person lookup finds
 * nobody, it retries with TitleMatcher query variants and keeps only persons whose name matches
 * the original query, then fetches the items credited to the persons found. When both the title
 * search and the person search come back empty, item searches are retried for each variant and
 * filtered against the original query.
 */
package tv.mitalin.iptv.server

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.TitleMatcher

private fun fetchItemsByPersonIds(
    config: MediaServerConfig,
    fields: String,
    client: JellyfinEmbyClient,
    personIds: List<String>
): List<MetaPreview> {
    if (personIds.isEmpty()) return emptyList()

    // Only the first six ids are sent. They are joined with commas and encoded as one value, so
    // ids a and b become "a%2Cb".
    val ids = personIds.take(6).joinToString(",")
    val encodedIds = URLEncoder.encode(ids, "UTF-8")
    val endpoint = "${config.baseUrl}/Users/${config.userId}/Items?PersonIds=$encodedIds&IncludeItemTypes=Movie,Series&Recursive=true&Limit=40&Fields=$fields"
    val response = JellyfinEmbyClient.http.newCall(client.buildRequest(endpoint, config)).execute()
    // A non-success status or a missing body returns an empty list. `use` closes the response
    // before the body is parsed.
    val body = response.use { res -> if (res.isSuccessful) res.body?.string() else null } ?: return emptyList()
    val json = JSONObject(body)
    val items = json.optJSONArray("Items") ?: JSONArray()
    return buildList {
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // Any Type other than "Series", compared case-insensitively and including a missing
            // Type, is treated as a movie.
            val type = if (item.optString("Type").equals("Series", ignoreCase = true)) "series" else "movie"
            // Items that parseMetaPreview rejects are dropped without affecting the rest.
            val parsedItem = client.parseMetaPreview(config, item, type) ?: continue
            add(parsedItem)
        }
    }
}

/**
 * Uses the same request and parse flow as the person-id fetch, but matches on SearchTerm and keeps
 * at most 40 results.
 */
private fun fetchItemsByTerm(
    config: MediaServerConfig,
    fields: String,
    client: JellyfinEmbyClient,
    term: String
): List<MetaPreview> {
    val encoded = URLEncoder.encode(term, "UTF-8")
    val endpoint = "${config.baseUrl}/Users/${config.userId}/Items?SearchTerm=$encoded&IncludeItemTypes=Movie,Series&Recursive=true&Limit=40&Fields=$fields"
    val response = JellyfinEmbyClient.http.newCall(client.buildRequest(endpoint, config)).execute()
    val body = response.use { res -> if (res.isSuccessful) res.body?.string() else null } ?: return emptyList()
    val json = JSONObject(body)
    val items = json.optJSONArray("Items") ?: JSONArray()
    return buildList {
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val type = if (item.optString("Type").equals("Series", ignoreCase = true)) "series" else "movie"
            val parsedItem = client.parseMetaPreview(config, item, type) ?: continue
            add(parsedItem)
        }
    }
}

/**
 * Returns up to ten person ids in server order. Entries with a blank or missing Id are skipped.
 */
private fun fetchPersonIds(
    config: MediaServerConfig,
    client: JellyfinEmbyClient,
    originalQuery: String,
    term: String,
    applyScoring: Boolean
): List<String> {
    val encoded = URLEncoder.encode(term, "UTF-8")
    val endpoint = "${config.baseUrl}/Persons?SearchTerm=$encoded&Limit=10"
    val response = JellyfinEmbyClient.http.newCall(client.buildRequest(endpoint, config)).execute()
    val body = response.use { res -> if (res.isSuccessful) res.body?.string() else null } ?: return emptyList()
    val json = JSONObject(body)
    val items = json.optJSONArray("Items") ?: JSONArray()
    return buildList {
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optString("Id").takeIf { it.isNotBlank() } ?: continue
            // In a scoring pass, if parseQuery returns null for the original query, the whole
            // check is null and every person is skipped.
            val name = item.optString("Name")
            // Fuzzy passes only keep persons whose name matches the original query
            if (applyScoring && TitleMatcher.parseQuery(originalQuery)?.let { TitleMatcher.matchParsed(it, name, false) } == null) {
                continue
            }
            add(id)
        }
    }
}

/**
 * Runs on the IO dispatcher because every request uses a blocking execute(). Any exception inside
 * runCatching, including JSON parse errors, makes the whole search return an empty list.
 */
internal suspend fun JellyfinEmbyClient.search(query: String, config: MediaServerConfig): List<MetaPreview> = withContext(Dispatchers.IO) {
    runCatching {
        val cleanQuery = query.trim().toString()
        // A blank query returns without making any request.
        if (cleanQuery.isEmpty()) return@runCatching emptyList<MetaPreview>()

        val fields = "Overview,Genres,CommunityRating,ProductionYear,PremiereDate,RunTimeTicks,ImageTags,BackdropImageTags,People"

        val titleHits = fetchItemsByTerm(config, fields, this@search, cleanQuery)
        // The exact pass does not score, so every person the server returns is used.
        var personIds = fetchPersonIds(config, this@search, cleanQuery, cleanQuery, applyScoring = false)
        
        if (personIds.isEmpty()) {
            // Variants are tried in order, and the first one that yields a matching person ends
            // the loop.
            val fuzzyPassTerms = TitleMatcher.queryVariants(cleanQuery)
            for (fuzzyTerm in fuzzyPassTerms) {
                personIds = fetchPersonIds(config, this@search, cleanQuery, fuzzyTerm, applyScoring = true)
                if (personIds.isNotEmpty()) break
            }
        }

        // When personIds is empty, this returns immediately without a request.
        val personHits = fetchItemsByPersonIds(config, fields, this@search, personIds)
        val mixedFallbackHits = mutableListOf<MetaPreview>()

        // Nothing found directly: retry with query variants, keeping only hits that match the original query
        if (titleHits.isEmpty() && personHits.isEmpty()) {
            val fuzzyPassTerms = TitleMatcher.queryVariants(cleanQuery)
            for (fuzzyTerm in fuzzyPassTerms) {
                val fuzzyHits = fetchItemsByTerm(config, fields, this@search, fuzzyTerm)
                val validSubstring = fuzzyHits.filter { item ->
                    TitleMatcher.matchFields(cleanQuery, item.name, item.castNames.joinToString(", "), item.directorNames.joinToString(", ")) != null
                }
                // Only hits from the first variant that has any match are kept; later variants are
                // not queried.
                if (validSubstring.isNotEmpty()) {
                    mixedFallbackHits.addAll(validSubstring)
                    break
                }
            }
        }

        val merged = titleHits + personHits + mixedFallbackHits
        // distinctBy keeps the first occurrence of each key, such as "movie_123". A title hit
        // therefore wins over the same item found through a person.
        merged
            .distinctBy { "${it.type}_${it.id}" }
    }.getOrDefault(emptyList())
}

/**
 * POST with a "{}" body marks the item played, and DELETE with no body clears it. Unlike search,
 * failures are returned in the Result rather than replaced with a default.
 */
internal suspend fun JellyfinEmbyClient.setWatched(config: MediaServerConfig, rawItemId: String, watched: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val encoded = URLEncoder.encode(rawItemId, "UTF-8")
        val endpoint = "${config.baseUrl}/Users/${config.userId}/PlayedItems/$encoded"
        val method = if (watched) "POST" else "DELETE"
        val response = JellyfinEmbyClient.http.newCall(buildRequest(endpoint, config, method, if (watched) "{}" else null)).execute()
        // The response body is never read; an error status throws, so the Result is a failure.
        response.use { res -> if (!res.isSuccessful) error("HTTP ${res.code}") }
    }
}
