/*
 * Fetches the user's Resume list and then the NextUp list from a Jellyfin or Emby server, using
 * two blocking HTTP calls made one after the other, and turns each JSON item into a MetaPreview
 * paired with its playback state. Resume runs first and fills the shared `seen` set with encoded
 * episode ids. NextUp then checks that set, so an episode in both lists appears once, with its
 * Resume progress. Episodes are built by hand with a "series" type and a composed title, while
 * non-episode Resume items go through parseMetaPreview. An exception that escapes both per-request
 * guards makes the whole call return an empty list.
 */
package tv.mitalin.iptv.server

import org.json.JSONArray
import org.json.JSONObject
import tv.mitalin.iptv.addon.MetaPreview

/**
 * Builds the continue-watching rows: Resume items first, in server order, then NextUp episodes not
 * already listed. That is at most 30 + 25 = 55 entries. A list whose request fails or whose body is
 * not valid JSON is skipped, so the other list's entries are still returned.
 */
suspend fun JellyfinEmbyClient.getResumeAndNextUp(
    config: MediaServerConfig
): List<Pair<MetaPreview, ServerUserItemData>> {
    // This outer try catches failures that the per-request guards miss, such as errors while
    // building ids or previews. Such a failure throws away any entries already collected and
    // yields an empty list.
    return try {
        val out = mutableListOf<Pair<MetaPreview, ServerUserItemData>>()
        // Encoded episode ids already added from Resume, so NextUp entries
        // for the same episode are skipped.
        val seen = mutableSetOf<String>()
        // Only Movie and Episode items are requested, at most 30 of them, with the fields the loop
        // below reads, including UserData and the season and episode numbering.
        val resumeUrl =
            config.baseUrl +
                "/Users/" + config.userId + "/Items/Resume" +
                "?Recursive=true" +
                "&Fields=Overview,Genres,CommunityRating,ProductionYear,PremiereDate,RunTimeTicks,ImageTags,BackdropImageTags,UserData,SeriesName,SeriesId,ParentIndexNumber,IndexNumber" +
                "&IncludeItemTypes=Movie,Episode" +
                "&Limit=30"

        // `use` closes the response once the body is read. A non-2xx reply or a network exception
        // skips Resume but still runs NextUp.
        val resumeBody = runCatching {
            JellyfinEmbyClient.http.newCall(buildRequest(resumeUrl, config)).execute().use { resumeResp ->
                if (resumeResp.isSuccessful) resumeResp.body?.string() else null
            }
        }.getOrNull()
        // A blank body is treated the same as a failed request, so Resume adds nothing.
        if (resumeBody != null && resumeBody.isNotBlank()) {
            // Malformed JSON or a missing "Items" array just yields no entries.
            val items = runCatching { JSONObject(resumeBody) }.getOrNull()?.optJSONArray("Items") ?: JSONArray()
            // Items are added in the order the server returned them. An item that is not an
            // object, lacks UserData or has no positive position is skipped without stopping the
            // loop.
            for (i in 0 until items.length()) {
                val jitem = items.optJSONObject(i) ?: continue
                val type = jitem.optString("Type")
                val userData = jitem.optJSONObject("UserData") ?: continue
                val posTicks = userData.optLong("PlaybackPositionTicks", 0L)
                val totalTicks = jitem.optLong("RunTimeTicks", 0L)
                val isPlayed = userData.optBoolean("Played", false)
                val lastPlayedIso = userData.optString("LastPlayedDate", "")
                val lastPlayedDateAdded = parseIsoDateMs(lastPlayedIso)
                // Only include items with some playback progress.
                if (posTicks <= 0L) continue

                // Ticks are converted at 10,000 per millisecond, and the duration is forced to be
                // at least one second past the position. For example, 600,000,000 position ticks
                // give 60,000 ms. With RunTimeTicks missing, durationMs is 0, so resolvedDuration
                // becomes 61,000.
                val positionMs = posTicks / 10_000L
                val durationMs = totalTicks / 10_000L
                val resolvedDuration = if (durationMs >= positionMs + 1000L) durationMs else (positionMs + 1000L)

                // Type is compared case-insensitively. Any other value, including an empty Type,
                // takes the movie branch.
                if (type.equals("Episode", ignoreCase = true)) {
                    // An episode without a series id or its own id is dropped, because both are
                    // needed for the encoded id and the image URLs.
                    val seriesId = jitem.optString("SeriesId").takeIf { it.isNotBlank() } ?: continue
                    val episodeId = jitem.optString("Id").takeIf { it.isNotBlank() } ?: continue
                    // Missing season or episode numbers default to 1.
                    val season = jitem.optInt("ParentIndexNumber", 1)
                    val episode = jitem.optInt("IndexNumber", 1)
                    // When the series name is blank, the title starts with the episode's own Name
                    // instead.
                    val seriesName = jitem.optString("SeriesName").ifBlank { jitem.optString("Name") }
                    val epName = jitem.optString("Name")
                    // A "Primary" key in ImageTags decides whether the episode has its own image
                    // or must reuse the series poster.
                    val imageTags = jitem.optJSONObject("ImageTags")
                    // Episode-still preferred; fall back to series poster.
                    val seriesPosterUrl =
                        config.baseUrl + "/Items/" + seriesId +
                            "/Images/Primary" +
                            "?maxHeight=600&quality=85" +
                            "&api_key=" + config.accessToken
                    val posterUrl =
                        if (imageTags != null && imageTags.has("Primary")) {
                            config.baseUrl + "/Items/" + episodeId +
                                "/Images/Primary" +
                                "?maxWidth=600&quality=85" +
                                "&api_key=" + config.accessToken
                        } else seriesPosterUrl

                    // This encoding must match the one in the NextUp loop exactly, so that the
                    // same episode produces an equal string in `seen`.
                    val previewId = ServerIdCodec.encodeEpisodeId(config.id, seriesId, season, episode, episodeId)
                    // The id is reserved as soon as the episode passes its checks, before the
                    // preview is built.
                    seen += previewId
                    // For example, series "Show", season 2, episode 5 and name "Pilot" give "Show
                    // · S2E5 — Pilot". A blank episode name ends the title after "E5".
                    val fullTitle = buildString {
                        append(seriesName)
                        append(" · S")
                        append(season)
                        append("E")
                        append(episode)
                        if (epName.isNotBlank()) {
                            append(" — ")
                            append(epName)
                        }
                    }
                    // Blank release dates and overviews become null rather than empty strings.
                    val releaseDate = jitem.optString("PremiereDate").ifBlank { null }
                    val description = jitem.optString("Overview").ifBlank { null }
                    val preview = MetaPreview(
                        id = previewId,
                        type = "series",
                        name = fullTitle,
                        poster = seriesPosterUrl, // series poster
                        background = posterUrl,   // episode still if available
                        description = description,
                        released = releaseDate,
                    )
                    // The played flag is passed on from the server as is, even though the item has
                    // playback progress.
                    out += preview to ServerUserItemData(
                        itemId = episodeId,
                        positionMs = positionMs,
                        durationMs = resolvedDuration,
                        played = isPlayed,
                        lastPlayedEpochMs = lastPlayedDateAdded,
                    )
                } else {
                    // Non-episode items are parsed as movies.
                    val itemId = jitem.optString("Id").takeIf { it.isNotBlank() } ?: continue
                    // Every non-episode item is parsed with the "movie" type. If parseMetaPreview
                    // returns null, the item is skipped.
                    val preview = parseMetaPreview(config, jitem, "movie") ?: continue
                    out += preview to ServerUserItemData(
                        itemId = itemId,
                        positionMs = positionMs,
                        durationMs = resolvedDuration,
                        played = isPlayed,
                        lastPlayedEpochMs = lastPlayedDateAdded,
                    )
                }
            }
        }

        // ── Next-up episodes ───────────────────────────────────────────
        // A failed NextUp request only drops this part of the result.
        val nextUpUrl =
            config.baseUrl +
                "/Shows/NextUp?UserId=" + config.userId +
                "&Fields=Overview,Genres,CommunityRating,ProductionYear,PremiereDate,RunTimeTicks,ImageTags,BackdropImageTags,UserData,SeriesName,SeriesId,ParentIndexNumber,IndexNumber" +
                "&Limit=25"
        // Any Throwable from the call or the body read gives null, which has the same effect as
        // the runCatching used for Resume.
        val nextUpBody = try {
            JellyfinEmbyClient.http.newCall(buildRequest(nextUpUrl, config)).execute().use { r ->
                if (r.isSuccessful) r.body?.string() else null
            }
        } catch (e: Throwable) {
            null
        }
        // As with Resume, a blank body adds no entries.
        if (nextUpBody != null && nextUpBody.isNotBlank()) {
            // Like a failed request, malformed NextUp JSON only drops this part of the result.
            val items = runCatching { JSONObject(nextUpBody) }.getOrNull()?.optJSONArray("Items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val jitem = items.optJSONObject(i) ?: continue
                // Only episodes are kept from NextUp. Other types are skipped.
                if (!jitem.optString("Type").equals("Episode", ignoreCase = true)) continue
                // Skip entries already marked as played.
                val userDataForUnplayed = jitem.optJSONObject("UserData")
                // An item with no UserData counts as not played and is kept.
                if (userDataForUnplayed?.optBoolean("Played", false) == true) continue

                val seriesId = jitem.optString("SeriesId").takeIf { it.isNotBlank() } ?: continue
                val episodeId = jitem.optString("Id").takeIf { it.isNotBlank() } ?: continue
                val season = jitem.optInt("ParentIndexNumber", 1)
                val episode = jitem.optInt("IndexNumber", 1)
                // This is built with the same arguments as in the Resume loop, so a duplicate
                // episode is caught by `seen`.
                val nextUpPreviewId = ServerIdCodec.encodeEpisodeId(config.id, seriesId, season, episode, episodeId)
                // Skip episodes the Resume loop already added; the resumed
                // entry takes precedence.
                if (!seen.add(nextUpPreviewId)) continue

                // NextUp entries are reported as unplayed.
                val userData = jitem.optJSONObject("UserData")
                // Missing UserData gives a position of 0.
                val posTicks = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L
                val totalTicks = jitem.optLong("RunTimeTicks", 0L)
                // With no position, both positionMs and durationMs are 0, unlike Resume, where the
                // duration is always at least one second past the position. So zero ticks give 0/0
                // here, not 0/1000.
                val positionMs = if (posTicks > 0) posTicks / 10_000L else 0L
                val durationMs =
                    if (posTicks > 0) {
                        val total = totalTicks / 10_000L
                        if (total >= positionMs + 1000L) total else (positionMs + 1000L)
                    } else 0L
                // A missing LastPlayedDate reaches parseIsoDateMs as an empty string.
                val lastPlayedIso = userData?.optString("LastPlayedDate", "") ?: ""
                val lastPlayedDateAdded = parseIsoDateMs(lastPlayedIso)
                val seriesName = jitem.optString("SeriesName").ifBlank { jitem.optString("Name") }
                val epName = jitem.optString("Name")
                val imageTags = jitem.optJSONObject("ImageTags")
                val seriesPosterUrl =
                    config.baseUrl + "/Items/" + seriesId +
                        "/Images/Primary" +
                        "?maxHeight=600&quality=85" +
                        "&api_key=" + config.accessToken
                // The still-or-series image choice is the same as in the Resume loop.
                val posterUrl =
                    if (imageTags != null && imageTags.has("Primary")) {
                        config.baseUrl + "/Items/" + episodeId +
                            "/Images/Primary" +
                            "?maxWidth=600&quality=85" +
                            "&api_key=" + config.accessToken
                    } else seriesPosterUrl
                val previewId = nextUpPreviewId
                val fullTitle =
                    buildString {
                        append(seriesName)
                        append(" · S")
                        append(season)
                        append("E")
                        append(episode)
                        if (epName.isNotBlank()) {
                            append(" — ")
                            append(epName)
                        }
                    }
                val releaseDate = jitem.optString("PremiereDate").ifBlank { null }
                val description = jitem.optString("Overview").ifBlank { null }
                val preview =
                    MetaPreview(
                        id = previewId,
                        type = "series",
                        name = fullTitle,
                        poster = seriesPosterUrl,
                        background = posterUrl,
                        description = description,
                        released = releaseDate,
                    )
                out += preview to
                    ServerUserItemData(
                        itemId = episodeId,
                        positionMs = positionMs,
                        durationMs = durationMs,
                        played = false,
                        lastPlayedEpochMs = lastPlayedDateAdded,
                    )
            }
        }

        // Resume entries come first and NextUp entries follow, because both loops append to the
        // same list.
        out
    } catch (_: Throwable) {
        emptyList()
    }
}
