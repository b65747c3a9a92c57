/*
 * Fetches VOD detail for one stream. It builds a VodDetailLoader from the playlist id, the
 * stream's fields, the cache and the activity's URL builder, and runs it on the IO dispatcher.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodDetailActivity

class VodHistoryUpdater(
    val repository: CatalogueCache,
    val vodDetailActivity: VodDetailActivity,
    val playlist: PlaylistEntity,
    val vodStream: VodStream
){
    suspend fun run(): Any? {
        // This is read before the thread switch, so the builder in place at call time is the one
        // used.
        val urlBuilder = vodDetailActivity.urlBuilder

        return withContext(Dispatchers.IO) {
            VodDetailLoader(
                playlist.id,
                vodStream.vodId,
                vodStream,
                vodStream.name,
                repository,
                vodStream.posterUrl,
                urlBuilder
            ).load()
        }
    }
}
