package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.discoverCatalogs
import tv.mitalin.iptv.ui.vod.VodSearchActivity

// Search loader for one playlist (all playlists when null); the lookup runs on the IO dispatcher.
fun VodSearchActivity.searchLoader(playlistId: Long?) = suspend {
    // searchService is read on each run, before switching to IO.
    val service = searchService
    withContext(Dispatchers.IO) { service.discoverCatalogs(playlistId) }
}
