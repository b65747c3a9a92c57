package app.tracking

import android.content.Context
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.addon.MetaPreview

/** Direct Trakt API calls of a profile's own Trakt connection (token refresh and retries in TraktFetchJob). */
internal object TraktApi {
    /** GET https://api.trakt.tv/[path]; null when the profile has no Trakt connection or the network fails. */
    suspend fun request(context: Context, profileName: String, path: String): ApiResponse? = coroutineScope {
        TraktFetchJob(context, profileName, path).run(this)
    }

    /**
     * One page of the public Trakt list [listId] as add-on previews ([type] "movie" or "series"; id
     * is the IMDb id, else "tmdb:<id>"), fetched through the active profile's Trakt connection and
     * sorted by [sortBy]/[sortHow]; null without a connection or when the call fails.
     */
    suspend fun fetchPublicListItems(context: Context, listId: Long, type: String, page: Int, pageSize: Int, sortBy: String, sortHow: String): List<MetaPreview>? {
        val kind = if (type == "series") "show" else "movie"
        val sort = if (sortBy.isBlank()) "" else "/$sortBy/${sortHow.ifBlank { "asc" }}"
        val resp = request(context, ScrobbleSync.activeProfile(context), "lists/$listId/items/$kind$sort?page=$page&limit=$pageSize") ?: return null
        if (resp.code !in 200..299 || !resp.body.isJsonArray) return null
        return resp.body.asJsonArray.mapNotNull { entry ->
            val media = entry.asJsonObject.get(kind)?.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val ids = media.get("ids")?.takeIf { it.isJsonObject }?.asJsonObject
            val imdb = ids?.get("imdb")?.takeIf { !it.isJsonNull }?.asString
            val tmdb = ids?.get("tmdb")?.takeIf { !it.isJsonNull }?.asInt
            val id = imdb ?: tmdb?.let { "tmdb:$it" } ?: return@mapNotNull null
            MetaPreview(
                id = id,
                type = type,
                name = media.get("title")?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
                year = media.get("year")?.takeIf { !it.isJsonNull }?.asString,
            )
        }
    }
}
