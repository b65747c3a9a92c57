/*
 * Saves where a cast stopped into the local resume store, then schedules an account sync. A
 * position at or past 92% of a known duration goes to resumeWatchedSync. Otherwise, a position
 * past five seconds saves a full resume row built from the media request. Anything else writes
 * nothing but still schedules the sync.
 */
package app.cast

import android.util.Log
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import kotlinx.coroutines.runBlocking

class PersistResumeRunnable(val manager: CastDiscoveryManager, val durationMs: Long, val positionMs: Long, val contentId: String, val media: CastMediaRequest) : Runnable {

    override fun run() {
        val appContext = manager.appContext
        // Errors from getInstance, the DAO calls or scheduling are logged with their message and
        // never rethrown.
        runCatching {
            val database = AppDatabase.getInstance(appContext)
            val resumeDao = database.resumeDao()
            when {
                // Uses integer percent: 100 × 5,520,000 / 6,000,000 = 92, which counts as watched,
                // while 5,400,000 gives 90. A zero duration skips this test and so avoids dividing
                // by zero.
                durationMs > 0L && (100L * positionMs / durationMs) >= 92L -> {
                    runBlocking { resumeWatchedSync(resumeDao, contentId, media, database) }
                }
                positionMs > 5_000L -> {
                    // updatedAtUnix is in seconds, and the poster falls back to imageUrl when
                    // posterUrl is null.
                    val resumeEntity = ResumePlaybackEntity(contentId = contentId, title = media.title, positionMs = positionMs, durationMs = durationMs, updatedAtUnix = System.currentTimeMillis() / 1000L, streamUrl = media.streamUrl, posterUrl = media.posterUrl ?: media.imageUrl, backgroundUrl = media.backgroundUrl, rating = media.rating, meta = media.meta, cast = media.cast, director = media.director, synopsis = media.synopsis, logoUrl = media.logoUrl, season = media.season, episodeNum = media.episodeNum, episodeThumbnailUrl = media.episodeThumbnailUrl, contentType = media.contentType, addonType = media.addonType, addonId = media.addonId, episodeTitle = media.episodeTitle)
                    runBlocking { resumeSave(resumeDao, resumeEntity) }
                }
            }
            AccountSyncManager.scheduleSync(appContext)
        }.onFailure { err ->
            Log.w("CastDiscoveryManager", "Failed to persist cast resume state: ${err.message}")
        }
    }
}
