package app.cast

import android.util.Log
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

class PersistResumeRunnable(val manager: CastDiscoveryManager, val durationMs: Long, val positionMs: Long, val contentId: String, val media: CastMediaRequest) : Runnable {

    override fun run() {
        val appContext = manager.appContext
        // Database errors are logged, not thrown.
        runCatching {
            val database = AppDatabase.getInstance(appContext)
            val resumeDao = database.resumeDao()
            when {
                // At 92% or more the resume entry is cleared. With a 60-minute duration, 55 min
                // gives 91 and is saved, while 56 gives 93 and is cleared. A zero duration skips
                // the division.
                durationMs > 0L && (100L * positionMs / durationMs) >= 92L -> {
                    j1.D_2.B(ClearResumeTask(resumeDao, contentId, media, database, null))
                }
                // A position of 5 s or less below 92% writes nothing and leaves any existing entry
                // untouched.
                positionMs > 5_000L -> {
                    val resumeEntity = ResumePlaybackEntity(id = contentId, title = media.title, positionMs = positionMs, durationMs = durationMs, savedAtEpochSeconds = System.currentTimeMillis() / 1000L, streamUrl = media.streamUrl, posterUrl = media.posterUrl ?: media.imageUrl, backgroundUrl = media.backgroundUrl, rating = media.rating, metaLine = media.meta, castLine = media.cast, directorLine = media.director, synopsis = media.synopsis, logoUrl = media.logoUrl, season = media.season, episode = media.episodeNum, episodeThumbnailUrl = media.episodeThumbnailUrl, type = media.contentType, addonType = media.addonType, addonId = media.addonId, episodeTitle = media.episodeTitle)
                    j1.D_2.B(SaveResumeTask(resumeDao, resumeEntity, null))
                }
            }
            // Sync is scheduled on every branch, even when nothing was written.
            AccountSyncManager.scheduleSync(appContext)
        }.onFailure { err ->
            Log.w("CastManager", "Failed to persist cast resume state: ${err.message}")
        }
    }
}
