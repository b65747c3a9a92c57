package tv.mitalin.iptv.addon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.server.ServerIdCodec
import java.util.regex.Pattern

/**
 * Fetches run concurrently and the flattened results keep addon order. If one fetch throws,
 * awaitAll throws and no list is returned.
 */
suspend fun CoroutineScope.streamsForAddons(
    addons: List<AddonRepository.Addon>,
    type: String,
    nonDefaultCount: Int,
    id: String,
    useStreamSelectionTimeout: Boolean,
): List<Any?> {
    val jobs = addons.map { addon ->
        async {
            StremioClient.fetchStreams(
                addon.url,
                type,
                id,
                addon.displayName,
                addon.manifest?.logo,
                useStreamSelectionTimeout,
            )
        }
    }
    val results = jobs.awaitAll()
    val flat = results.flatten()
    // Counts entries by runtime class name. Null entries are counted under a null key.
    val counts = flat.groupingBy { it?.javaClass?.simpleName }.eachCount()
    DiagnosticLog.log(
        "streams",
        30,
        "aggregate type=$type addons=${addons.size} nonDefaultAddons=$nonDefaultCount total=${flat.size} emptyAddons=${results.count { it.isEmpty() }} shapes=$counts",
        "streams",
    )
    return flat
}

suspend fun CoroutineScope.subtitlesForAddons(
    addons: List<AddonRepository.Addon>,
    type: String,
    id: String,
): List<Any?> {
    val jobs = addons.map { addon ->
        async {
            StremioClient.fetchSubtitles(addon.url, type, id, addon.displayName)
        }
    }
    val results = jobs.awaitAll()
    return results.flatten()
}

/** Removes a trailing ":season:episode" part from an addon series id. */
fun stripSeriesEpisodeSuffix(rawId: String, movieSeriesId: Boolean = true): String {
    if (!movieSeriesId) return rawId
    val raw = rawId.removePrefix("addon_series_").removePrefix("addon_movie_")
    if (ServerIdCodec.isServerId(raw)) {
        // For server ids only the last colon segment is removed. An id without a colon comes back
        // unchanged.
        return raw.substringBeforeLast(':')
    }
    // Both numbers must end the id, so "tt123:1:2" becomes "tt123" while "tt123:1" is left as is.
    val seasonEpisode = Pattern.compile(":\\d+:\\d+$")
    return seasonEpisode.matcher(raw).replaceAll("")
}

/** Reads season and episode numbers from the end of a series id, or null if absent. */
fun parseSeriesSeasonEpisode(contentId: String?): Pair<Int, Int>? {
    if (contentId.isNullOrBlank()) return null
    val raw = contentId.removePrefix("addon_series_").removePrefix("series_")
    if (ServerIdCodec.isServerId(raw)) {
        // For server ids, season and episode are read from the second and third colon fields.
        val parts = raw.split(':')
        val season = parts.getOrNull(1)?.toIntOrNull()
        val episode = parts.getOrNull(2)?.toIntOrNull()
        if (season != null && episode != null && season >= 0 && episode >= 0) {
            return season to episode
        }
        return null
    }
    val match = Regex(":(\\d+):(\\d+)$").find(raw)
    // "tt123:3:7" gives (3, 7). A number too large for Int gives null.
    val season = match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: return null
    val episode = match.groupValues.getOrNull(2)?.toIntOrNull() ?: return null
    return season to episode
}
