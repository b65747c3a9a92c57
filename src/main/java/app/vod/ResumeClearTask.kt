/*
 * Deletes saved resume entries for a content id on the IO dispatcher. Then, back on the caller's
 * context, it requests an account sync and calls VodDetailActivity.startRecording for the stream.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodDetailActivity

class ResumeClearTask(
    private val activity: VodDetailActivity,
    private val stream: VodStream,
    private val contentId: String
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            val dao = AppDatabase.getInstance(activity).resumeDao()
            dao.deleteByContentId(contentId)
        }
        // Runs only after the delete has finished, since withContext suspends until its block
        // completes.
        AccountSyncManager.requestSync(activity)
        VodDetailActivity.startRecording(activity, stream)
    }
}

/** Clears the saved position of [stream] under [storageKey] (the detail menu's "Clear progress"). */
suspend fun resumeClearTask(storageKey: String, stream: VodStream, activity: VodDetailActivity) =
    ResumeClearTask(activity, stream, storageKey).run()
