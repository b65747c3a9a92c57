package tv.mitalin.iptv.server

import android.util.Log
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import tv.mitalin.iptv.addon.AppExtraPerson
import tv.mitalin.iptv.addon.AppExtras
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview

/**
 * Jellyfin/Emby media server client: catalog (movie/series) library listings and item details
 * with metadata and cast/crew.
 */
class JellyfinEmbyClient {
    suspend fun getLibraryItems(
        config: MediaServerConfig,
        sectionId: String,
        type: String,
        skip: Int,
        limit: Int,
        onTotalCount: ((Int) -> Unit)? = null,
    ): List<MetaPreview> = withContext(Dispatchers.IO) {
        // A saved token that could not be decrypted comes back blank — report it instead of firing
        // requests that can only be rejected.
        if (config.accessToken.isBlank()) {
            val message = "${config.name}: saved login token could not be decrypted — open Manage Servers and press Sign in."
            recordError(config.id, message)
            Log.w("JellyfinEmbyClient", message)
            return@withContext emptyList()
        }
        try {
            // Only the part before the first '|' is the library id; a sectionId without '|' is
            // used whole.
            val libraryId = sectionId.substringBefore('|')
            // Any type other than "series" lists movies.
            val includeType = if (type == "series") "Series" else "Movie"
            val url = buildString {
                append(config.baseUrl)
                append("/Users/")
                append(config.userId)
                append("/Items")
                append("?ParentId=").append(URLEncoder.encode(libraryId, "UTF-8"))
                append("&IncludeItemTypes=").append(includeType)
                append("&Recursive=true")
                // Newest additions come first; SortName breaks ties between items with the same
                // creation date.
                append("&SortBy=DateCreated,SortName&SortOrder=Descending")
                append("&StartIndex=").append(skip)
                append("&Limit=").append(limit)
                append("&Fields=Overview,Genres,CommunityRating,OfficialRating,ProductionYear,PremiereDate,")
                append("RunTimeTicks,ImageTags,BackdropImageTags,People,UserData")
            }
            val body = http.newCall(buildRequest(url, config)).execute().use { response ->
                if (!response.isSuccessful) {
                    // 401/403 here means the token was rejected.
                    val hint = if (response.code == 401 || response.code == 403) " (sign in again)" else ""
                    val message = "${config.name}: server returned HTTP ${response.code}$hint"
                    recordError(config.id, message)
                    Log.w("JellyfinEmbyClient", "getLibraryItems failed for ${config.name} ($sectionId): HTTP ${response.code}")
                    return@withContext emptyList()
                }
                // The stored error is cleared as soon as the status is successful; a later parse
                // failure records a new one in the catch below.
                clearError(config.id)
                response.body?.string()
            } ?: return@withContext emptyList()
            val json = JSONObject(body)
            // -1 marks a missing count, and the callback is then never invoked.
            val total = json.optInt("TotalRecordCount", -1)
            if (total >= 0) onTotalCount?.invoke(total)
            val items = json.optJSONArray("Items") ?: JSONArray()
            val out = ArrayList<MetaPreview>(items.length())
            for (i in 0 until items.length()) {
                // Entries that are not JSON objects, or that parseMetaPreview rejects, are skipped
                // rather than failing the whole page.
                val item = items.optJSONObject(i) ?: continue
                parseMetaPreview(config, item, type)?.let { out += it }
            }
            // Rows that came back but could not be parsed are logged apart from a genuinely empty library.
            if (items.length() > 0 && out.isEmpty()) {
                Log.w("JellyfinEmbyClient", "getLibraryItems parsed 0/${items.length()} items for ${config.name} ($sectionId, type=$type)")
            } else if (items.length() == 0) {
                Log.i("JellyfinEmbyClient", "getLibraryItems returned 0 items for ${config.name} ($sectionId, type=$type, total=$total)")
            }
            out
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops instead of being recorded
            // as a server error.
            if (e is CancellationException) throw e
            recordError(config.id, "${config.name}: ${e.javaClass.simpleName} (${e.message ?: "connection failed"})")
            Log.w("JellyfinEmbyClient", "getLibraryItems error for ${config.name} ($sectionId)", e)
            emptyList()
        }
    }

    suspend fun getMetaDetail(
        config: MediaServerConfig,
        rawItemId: String,
        fallbackType: String,
        includeEpisodes: Boolean,
    ): MetaDetail? = withContext(Dispatchers.IO) {
        try {
            val url = buildString {
                append(config.baseUrl)
                append("/Users/")
                append(config.userId)
                append("/Items/")
                append(URLEncoder.encode(rawItemId, "UTF-8"))
            }
            // Unlike getLibraryItems, a failed status returns null without recording an error.
            val body = http.newCall(buildRequest(url, config)).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                response.body?.string()
            } ?: return@withContext null
            val json = JSONObject(body)
            // A "Series" item or a series catalog row is treated as a show; everything else as a movie.
            val isSeries = json.optString("Type").equals("Series", ignoreCase = true) || fallbackType == "series"
            val type = if (isSeries) "series" else "movie"
            // The returned id carries the server config id, so it differs from rawItemId used in
            // the URLs.
            val id = ServerIdCodec.encodeItemId(config.id, rawItemId)
            val name = json.optString("Name").ifBlank { "Untitled" }
            val description = json.optString("Overview").takeIf { it.isNotBlank() }
            // A missing, zero or negative rating becomes null. Locale.US keeps the decimal point a
            // '.', so 7.46 becomes "7.5".
            val rating = json.optDouble("CommunityRating", Double.NaN)
                .takeIf { !it.isNaN() && it > 0.0 }
                ?.let { String.format(Locale.US, "%.1f", it) }
            val releaseInfo = parseYearOrRange(json, isSeries)
            val runtime = json.optLong("RunTimeTicks", 0L).takeIf { it > 0L }
                ?.let { (it / 600_000_000L).coerceAtLeast(1L).toString() + " min" }
            val providerIds = json.optJSONObject("ProviderIds")
            // ProviderIds key casing varies, so the first non-blank casing wins.
            val imdbId = (providerIds?.optString("Imdb")?.takeIf { it.isNotBlank() }
                ?: providerIds?.optString("imdb")?.takeIf { it.isNotBlank() }
                ?: providerIds?.optString("IMDB")?.takeIf { it.isNotBlank() })
                ?.trim()
                ?.takeIf { it.startsWith("tt", ignoreCase = true) }
            val tmdbId = (providerIds?.optString("Tmdb")?.takeIf { it.isNotBlank() }
                ?: providerIds?.optString("tmdb")?.takeIf { it.isNotBlank() }
                ?: providerIds?.optString("TMDB")?.takeIf { it.isNotBlank() })
                ?.trim()
                ?.toIntOrNull()
                ?.takeIf { it > 0 }
            val genres = mutableListOf<String>()
            json.optJSONArray("Genres")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val g = arr.optString(i)
                    if (!g.isNullOrBlank()) genres += g
                }
            }
            val cast = mutableListOf<String>()
            val directors = mutableListOf<String>()
            val extraPeople = mutableListOf<AppExtraPerson>()
            json.optJSONArray("People")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val person = arr.optJSONObject(i) ?: continue
                    val personName = person.optString("Name").takeIf { it.isNotBlank() } ?: continue
                    val personType = person.optString("Type")
                    val personRole = person.optString("Role").takeIf { it.isNotBlank() }
                    // Headshot URL authenticated through the api_key query parameter.
                    val personImage = person.optString("Id").takeIf { it.isNotBlank() }?.let { pid ->
                        if (person.optString("PrimaryImageTag").isNotBlank()) {
                            "${config.baseUrl}/Items/$pid/Images/Primary?maxHeight=300&quality=85&api_key=${config.accessToken}"
                        } else null
                    }
                    when {
                        // At most 5 directors and 15 actors are kept. Other person types, such as
                        // writers, are ignored.
                        personType.equals("Director", ignoreCase = true) ->
                            if (directors.size < 5) directors += personName
                        // A person with no Type is counted as an actor.
                        personType.equals("Actor", ignoreCase = true) || personType.isBlank() -> {
                            if (cast.size < 15) {
                                // cast and extraPeople grow together, so they always hold the same
                                // names in the same order.
                                cast += personName
                                extraPeople += AppExtraPerson(personName, personRole, personImage)
                            }
                        }
                    }
                }
            }
            // Poster doubles as the background when there is no backdrop.
            val poster = buildPosterUrl(config, rawItemId, json)
            val backdrop = buildBackdropUrl(config, rawItemId, json) ?: poster
            val logo = buildLogoUrl(config, rawItemId, json)
            // Episodes are requested only for series, and only when the caller asks for them.
            val episodes = if (isSeries && includeEpisodes) fetchSeriesEpisodes(config, rawItemId) else emptyList()
            MetaDetail(
                id = id,
                type = type,
                name = name,
                poster = poster,
                background = backdrop,
                logo = logo,
                description = description,
                releaseInfo = releaseInfo,
                imdbRating = rating,
                genres = genres,
                runtime = runtime,
                cast = cast,
                directors = directors,
                videos = episodes,
                // Structured cast with headshots; null when no actors were collected.
                extras = if (extraPeople.isEmpty()) null else AppExtras(cast = extraPeople),
                tmdbId = tmdbId,
                imdbId = imdbId,
            )
        } catch (_: Throwable) {
            // Any failure, including a malformed body, yields null and leaves the stored error
            // state untouched.
            null
        }
    }

}
