/*
 * Removes a series from saved content: both ids are deleted from my-list, only seriesId from the
 * addon library, and then the removal of each id is synced, one call after another.
 */
package app.vod

import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

internal class RemoveSeriesEntries(
    private val database: AppDatabase,
    private val seriesId: String,
    private val seriesKey: String,
    private val activity: SeriesDetailActivity,
) {
    suspend fun run() {
        database.myListDao().deleteByContentId(seriesId)
        database.myListDao().deleteByContentId(seriesKey)
        database.addonLibraryDao().deleteByContentId(seriesId)
        AccountSyncManager.syncRemoval(activity, seriesId)
        AccountSyncManager.syncRemoval(activity, seriesKey)
    }
}
