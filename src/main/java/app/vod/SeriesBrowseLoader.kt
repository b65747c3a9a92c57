/*
 * Wraps SeriesBrowseActivity.loadGroupCategories as a suspending call, passing the held activity,
 * playlist and catalogue cache and returning its result.
 */
package app.vod

import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

class SeriesBrowseLoader(
    private val activity: SeriesBrowseActivity,
    private val playlist: PlaylistEntity,
    private val repository: CatalogueCache,
) {
    suspend fun run() = SeriesBrowseActivity.loadGroupCategories(activity, playlist, repository)
}
