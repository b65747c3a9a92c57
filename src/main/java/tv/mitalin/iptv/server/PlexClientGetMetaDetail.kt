/*
 * Loads one item by rating key on the IO dispatcher and maps the first Metadata entry into a
 * MetaDetail. That entry supplies text, year, rating, runtime, genres, directors, a capped cast
 * list, external IMDb and TMDB ids, and artwork. For series, episodes are added only when the
 * caller asks for them. An unsuccessful response, a missing Metadata entry or any thrown error
 * returns null.
 */
package tv.mitalin.iptv.server

import tv.mitalin.iptv.addon.AppExtraPerson
import tv.mitalin.iptv.addon.AppExtras
import tv.mitalin.iptv.addon.MetaDetail

import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun PlexClient.getMetaDetail(
        config: MediaServerConfig,
        ratingKey: String,
        fallbackType: String,
        includeEpisodes: Boolean
    ): MetaDetail? = withContext(Dispatchers.IO) {
        try {
            // This request goes straight to config.baseUrl with no failover, and includeGuids=1
            // asks for the Guid array read below.
            val response = PlexClient.http.newCall(
                buildRequest("${config.baseUrl}/library/metadata/${URLEncoder.encode(ratingKey, "UTF-8")}?includeGuids=1", config)
            ).execute()
            // use closes the response, and a failed status or absent body ends the call with null.
            val body = response.use {
                if (it.isSuccessful) it.body?.string() else null
            } ?: return@withContext null
            val container = JSONObject(body).optJSONObject("MediaContainer")
            val metadataItems = container?.optJSONArray("Metadata") ?: return@withContext null
            val item = metadataItems.optJSONObject(0) ?: return@withContext null
            // Either a Plex type of "show" in any case or a caller hint of "series" makes the item
            // a series; everything else is a movie.
            val isSeries = item.optString("type").equals("show", true) || fallbackType == "series"
            val outType = if (isSeries) "series" else "movie"
            val encodedId = ServerIdCodec.encodeItemId(config.id, ratingKey)
            val title = item.optString("title").let { t -> if (t.isNullOrBlank()) "Untitled" else t }
            val description = item.optString("summary").takeIf { t -> t.isNotBlank() }
            val releaseInfo = item.optInt("year", 0).takeIf { y -> y > 0 }?.toString()
            // audienceRating takes precedence over rating, and NaN marks that neither is present.
            // Locale.US keeps a dot separator, so 6.84 gives "6.8".
            val rawRating = item.optDouble("audienceRating", item.optDouble("rating", Double.NaN))
            val imdbRating = if (!rawRating.isNaN() && rawRating > 0) "%.1f".format(Locale.US, rawRating) else null
            val durationMs = item.optLong("duration", 0L)
            // Duration is in milliseconds, and anything under a minute becomes 1, so 30000 gives
            // "1 min" and 5400000 gives "90 min".
            val runtime = if (durationMs > 0) "${maxOf(1, durationMs / 60000L)} min" else null
            // Entries with a missing or blank tag are skipped, here and for directors.
            val genres = arrayListOf<String>().apply { val arr = item.optJSONArray("Genre"); if (arr != null) for (i in 0 until arr.length()) { val g = arr.optJSONObject(i)?.optString("tag")?.takeIf { v -> v.isNotBlank() }; if (g != null) add(g) } }
            val directors = arrayListOf<String>().apply { val arr = item.optJSONArray("Director"); if (arr != null) for (i in 0 until arr.length()) { val d = arr.optJSONObject(i)?.optString("tag")?.takeIf { v -> v.isNotBlank() }; if (d != null) add(d) } }
            val castNames = arrayListOf<String>()
            val castPeople = arrayListOf<AppExtraPerson>()
            val roleArr = item.optJSONArray("Role")
            if (roleArr != null) {
                for (i in 0 until roleArr.length()) {
                    // At most 15 cast members are kept, and entries without a name don't count
                    // toward that cap.
                    if (castNames.size >= 15) break
                    val r = roleArr.optJSONObject(i) ?: continue
                    val cName = r.optString("tag").takeIf { v -> v.isNotBlank() } ?: continue
                    val cCharacter = r.optString("role").takeIf { v -> v.isNotBlank() }
                    val cPhoto = r.optString("thumb").takeIf { v -> v.isNotBlank() }?.let { t -> resolvePlexImageUrl(config, t) }
                    castNames.add(cName)
                    castPeople.add(AppExtraPerson(name = cName, character = cCharacter, photo = cPhoto))
                }
            }
            // External ids come from the Guid entries, then from the primary guid
            var imdbId: String? = null
            var tmdbId: Int? = null
            val guidArr = item.optJSONArray("Guid")
            if (guidArr != null) {
                for (i in 0 until guidArr.length()) {
                    val raw = guidArr.optJSONObject(i)?.optString("id")?.trim().orEmpty()
                    if (imdbId == null && raw.startsWith("imdb://", true)) {
                        imdbId = raw.substringAfter("://", raw).substringBefore("?").trim().takeIf { v -> v.startsWith("tt", true) }
                    } else if (tmdbId == null && (raw.startsWith("tmdb://", true) || raw.startsWith("themoviedb://", true))) {
                        tmdbId = raw.substringAfter("://", raw).substringBefore("?").trim().toIntOrNull()?.takeIf { v -> v > 0 }
                    }
                }
            }
            val primaryGuid = item.optString("guid").trim()
            // As a fallback, the primary guid is searched for "tt" followed by 6 to 10 digits.
            if (imdbId == null && primaryGuid.contains("tt")) {
                imdbId = Regex("(tt\\d{6,10})").find(primaryGuid)?.groupValues?.getOrNull(1)
            }
            if (tmdbId == null && (primaryGuid.contains("themoviedb://", true) || primaryGuid.contains("tmdb://", true))) {
                tmdbId = primaryGuid.substringAfter("://", primaryGuid).substringBefore("?").substringBefore("/").trim().toIntOrNull()?.takeIf { v -> v > 0 }
            }
            val thumb = item.optString("thumb").takeIf { t -> t.isNotBlank() }
            val posterUrl = thumb?.let { t -> resolvePlexImageUrl(config, t) }
            val art = item.optString("art").takeIf { t -> t.isNotBlank() }
            // Without art, the background reuses the poster URL.
            val backgroundUrl = art?.let { t -> resolvePlexImageUrl(config, t) } ?: posterUrl
            // Episodes cost an extra request, made only for series when includeEpisodes is true.
            val episodes = if (isSeries && includeEpisodes) fetchSeriesEpisodes(config, ratingKey) else emptyList()
            val extras = if (castPeople.isNotEmpty()) AppExtras(cast = castPeople) else null
            MetaDetail(
                id = encodedId, type = outType, name = title,
                poster = posterUrl, background = backgroundUrl, logo = null,
                description = description, releaseInfo = releaseInfo,
                imdbRating = imdbRating, genres = genres, runtime = runtime,
                cast = castNames, director = directors,
                videos = episodes,
                appExtras = extras,
                imdbId = imdbId, tmdbId = tmdbId
            )
        } catch (e: Throwable) { null }
    }
