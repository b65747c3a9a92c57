/*
 * Finds the series a play request refers to among the playlists one profile may browse. Active
 * playlists are narrowed to those that are visible and VOD-allowed, then to those matching the
 * request's server, username and playlist type. Each remaining playlist's cached series list is
 * then searched in order.
 */
package app.remote

import app.kotlin.SupportUtils
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.SeriesItem

suspend fun RemoteControlHandler.findSeriesItem(
    repo: ProfileRepository,
    data: PlayMediaRequest,
    profileId: String
): Pair<PlaylistEntity, SeriesItem>? {
    val dao = AppDatabase.getInstance(appContext).playlistDao()
    val playlists = dao.getActivePlaylists()
        .let { repo.getVisiblePlaylists(it) }
        .filter { repo.isVodAllowed(profileId, it.id) }
    val infos = playlists.map {
        PlaylistInfo(id = it.id, name = it.label, type = it.type, url = it.serverUrl, username = it.username)
    }
    // Filtering runs on PlaylistInfo copies, so results are mapped back to their entities by id,
    // and ids without an entity are dropped.
    val filtered = SupportUtils.filterByServerAndUser(infos, data.serverUrl, data.username, data.playlistType)
        .mapNotNull { info -> playlists.firstOrNull { it.id == info.id } }

    val cache = CatalogueCache(appContext)
    filtered.forEach { playlist ->
        val series = cache.loadSeries(playlist.id).orEmpty()
        // Match by series id first, then fall back to the normalized title
        val item = series.firstOrNull { it.seriesId == data.seriesId }
            ?: series.firstOrNull { PairingUtils.slugify(it.name) == PairingUtils.slugify(data.title) }
        // The first playlist with a match wins, so playlist order decides between duplicates. Null
        // means nothing matched.
        if (item != null) return playlist to item
    }
    return null
}
