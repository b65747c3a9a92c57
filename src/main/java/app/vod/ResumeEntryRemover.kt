package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

class ResumeEntryRemover(
    private val activity: VodBrowseActivity,
    private val resumeEntity: ResumePlaybackEntity,
) {
    suspend fun remove() {
        activity.db.resumeDao().deleteByContentId(resumeEntity.contentId)
        AccountSyncManager.requestSync(activity)
        // Only the refresh is switched to Main. The delete and sync request run on the caller's
        // dispatcher.
        withContext(Dispatchers.Main) { activity.refreshContent(true) }
    }
}
