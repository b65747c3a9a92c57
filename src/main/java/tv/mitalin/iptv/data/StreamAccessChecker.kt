/*
 * Decides whether the item behind a playback key may play the incoming URL. The key prefix picks a
 * media type that the active parental policy must permit. Addon keys are then settled by the
 * origin store. VOD and series keys are matched to an active playlist, either through the recorded
 * origin or by Xtream URL prefix. That playlist must then pass the profile's playlist access, then
 * blocked groups, cached catalogue membership and the rating check.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.db.AppDatabase

internal class StreamAccessChecker(
    private val accessRepository: PlaybackOriginStore,
    private val incomingUrl: String
) {
    suspend fun isAllowed(itemKey: String?): Boolean {
        // A null key becomes empty and so is treated as an addon key.
        val key = itemKey.orEmpty()

        // Recordings are checked against the live policy only.
        if (key.startsWith("recording_")) {
            return ParentalControl(accessRepository.context).activePolicy().permits("live")
        }

        // For example, "vod_99" gives "vod" and "series_42_1_3" gives "series". Any other key,
        // including "addon_movie_7", gives "addons".
        val mediaType = when {
            key.startsWith("vod_") -> "vod"
            key.startsWith("series_") -> "series"
            else -> "addons"
        }
        val context = accessRepository.context

        val parental = ParentalControl(context)
        val policy = parental.activePolicy()
        if (!policy.permits(mediaType)) return false

        if (mediaType == "addons") {
            // "addon_series_42" gives type series and target "42", and "addon_movie_7" gives movie
            // and "7". A key with neither prefix stays unchanged as the target.
            val type = if (key.startsWith("addon_series_")) "series" else "movie"
            val target = key.removePrefix("addon_${type}_")
            return accessRepository.isAllowed(
                type = type,
                id = target,
                url = incomingUrl
            )
        }

        val dao = AppDatabase.getInstance(context).playlistDao()
        val playlists = dao.getActivePlaylists()

        // The origin's playlist, else the Xtream playlist whose stream URLs the URL starts with.
        val origin = accessRepository.getOrigin(incomingUrl)
        val playlist = origin?.playlistId?.let { id -> playlists.find { it.id == id } }
            ?: playlists.find { candidate ->
                if (candidate.type != 0) return@find false
                val password = SecureStringStore.decrypt(context, candidate.password)
                val client = XtreamClient(candidate.serverUrl, candidate.username, password)
                val probe = if (mediaType == "vod") {
                    client.buildMovieStreamUrl(1, "mp4")
                } else {
                    client.buildSeriesEpisodeUrl("1", "mp4")
                }
                // Dropping the probe's last path segment leaves the server and credential path, so
                // any stream URL of that playlist and media type shares this prefix.
                val prefix = probe.substringBeforeLast('/') + "/"
                incomingUrl.startsWith(prefix)
            }
            ?: return false

        if (!ProfileRepository(context).canUsePlaylist(playlist.id)) return false

        if (playlist.type == 3) {
            // Portal playlists need a recorded origin category, or the item is refused.
            val categoryId = origin?.categoryId ?: return false
            val policy = parental.activePolicy()
            val typePrefix = "$mediaType:${playlist.id}:"
            // With playlist 5 and category "12", the check is on "vod:5:12". A category of "*" is
            // refused if any group of this type and playlist is blocked.
            val typeBlocked = if (categoryId == "*") {
                policy.blockedGroups?.any { it.startsWith(typePrefix) } == true
            } else {
                policy.blocks("$typePrefix$categoryId")
            }
            if (typeBlocked) return false
            // The playlist must include VOD and be enabled for the active profile.
            val profile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            val profileAllows = if (PlaylistSettingsStore(context).getSettings(playlist.id).includeVod) {
                // A profile with no flags for this playlist defaults to allowed.
                ProfileStore(context).getPlaylistFlags(profile)[playlist.id]?.vod ?: true
            } else {
                false
            }
            return profileAllows && parental.isRatingAllowed(origin?.classification)
        }

        val cache = CatalogueCache(context)

        // Numeric stream id: a movie's ends the key, a series' follows "series_" (an episode's key
        // goes on with "_<season>_<episode>").
        val rest = key.removePrefix("vod_").removePrefix("series_")
        // "series_42_1_3" gives 42 and "vod_99" gives 99. A non-numeric id becomes null, so the
        // detail lookups use -1, and a cached listing then finds no match.
        val streamId = (if (mediaType == "series") rest.substringBefore('_') else rest.substringAfterLast('_')).toIntOrNull()

        // Without a cached listing, any blocked group of the playlist's type blocks the item.
        if (mediaType == "vod" && cache.loadVodStreams(playlist.id) == null &&
            parental.activePolicy().blockedGroups?.any { it.startsWith("vod:${playlist.id}:") } == true) return false
        if (mediaType == "series" && cache.loadSeries(playlist.id) == null &&
            parental.activePolicy().blockedGroups?.any { it.startsWith("series:${playlist.id}:") } == true) return false

        val isMovie = mediaType == "vod"

        // Rating: the cached detail first, then the cached listing, then the origin.
        val rating: String? = if (isMovie) {
            // A cached listing is loaded again at each use rather than held.
            cache.getVodInfo(streamId ?: -1, playlist.id)?.classification
                ?: cache.loadVodStreams(playlist.id).orEmpty().find { it.vodId == streamId }?.classification
                ?: origin?.classification
        } else {
            cache.getSeriesInfo(streamId ?: -1, playlist.id)?.classification
                ?: cache.loadSeries(playlist.id).orEmpty().find { it.seriesId == streamId }?.classification
                ?: origin?.classification
        }

        // An item missing from a cached listing is refused.
        if (isMovie) {
            val movies = cache.loadVodStreams(playlist.id)
            // Without a cached listing, membership cannot be checked, so the item passes this
            // step.
            if (movies != null && movies.none { it.vodId == streamId }) return false
        }

        if (mediaType == "series") {
            val series = cache.loadSeries(playlist.id)
            if (series != null && series.none { it.seriesId == streamId }) return false
        }

        return parental.isRatingAllowed(rating)
    }
}
