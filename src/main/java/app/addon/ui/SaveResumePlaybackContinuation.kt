/*
 * Saves a resume-playback entity on the IO dispatcher, then marks the item watched and refreshes
 * account sync in the calling context.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

suspend fun ContentMenuBuilder.saveResumePlaybackContinuation(entity: ResumePlaybackEntity) {
    withContext(Dispatchers.IO) { ResumePlaybackSaver(this@saveResumePlaybackContinuation, entity).save(this) }
    onMarkWatched()
    AccountSyncManager.refresh(context)
}
