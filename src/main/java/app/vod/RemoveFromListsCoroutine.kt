/*
 * Deletes a title from the my-list table under both content ids but from the addon library only
 * under the first, then notifies account sync of each removal.
 */
package app.vod

import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.vod.VodDetailActivity

internal suspend fun removeFromLists(
    db: AppDatabase,
    aioContentId: String,
    mediaFusionContentId: String,
    activity: VodDetailActivity
) {
    db.myListDao().deleteByContentId(aioContentId)
    db.myListDao().deleteByContentId(mediaFusionContentId)
    db.addonLibraryDao().deleteByContentId(aioContentId)

    AccountSyncManager.notifyRemoved(activity, aioContentId)
    AccountSyncManager.notifyRemoved(activity, mediaFusionContentId)
}
