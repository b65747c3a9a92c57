package app.vod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Builds the next category rows of a portal (type 3) playlist and appends them to the home rows.
 * The rows are dropped when the playlist or the mode changed while they loaded.
 */
class CategoryLoadCoroutine(
    private val activity: VodBrowseActivity,
    private val playlist: PlaylistEntity,
    private val mode: String,
    private val source: Library,
    private val isSeries: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val client = ContentRepository(ChannelHelper.createApiClient(activity, playlist))
        val rows = withContext(Dispatchers.IO) {
            activity.buildCategoryRows(client, source, playlist.id, isSeries, maxRows = 8, initialPerCat = 24)
        }
        if (rows.isEmpty() || activity.isFinishing || activity.playlistId != playlist.id || activity.contentType != mode) return
        activity.homeAdapter.updateRows(activity.homeAdapter.rows + rows)
    }
}
