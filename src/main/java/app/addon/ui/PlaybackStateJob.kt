/*
 * Applies a watched or unwatched change for one item. On the IO dispatcher it first updates the
 * local resume table. It then pushes the change to the server or to scrobble sync, depending on
 * the id. Afterwards, back on the caller's context, it runs the callback and requests an account
 * sync.
 */
package app.addon.ui

import android.content.Context
import app.kotlin.SyncCoordinator
import app.tracking.ScrobbleSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.isSeriesType
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerRepository

suspend fun playbackStateJob(context: Context, onMarkWatched: () -> Unit, watched: Boolean, contentId: String, preview: MetaPreview): Unit {
    withContext(Dispatchers.IO) {
        val resumeDao = AppDatabase.getInstance(context).resumeDao()
        if (watched) {
            // A watched item gets a resume row stamped with the current time in seconds. The cast
            // and director lines read like "Cast: A, B", or are null when the list is empty.
            resumeDao.upsert(ResumePlaybackEntity(contentId, preview.name, 1L, 1L, System.currentTimeMillis() / 1000, "", preview.poster, preview.background, preview.imdbRating, AddonMetaFormat.metaLine(preview.released, preview.year, preview.runtime, preview.genres), preview.castNames.takeIf { it.isNotEmpty() }?.let { "Cast: ${it.joinToString(", ")}" }, preview.directorNames.takeIf { it.isNotEmpty() }?.let { "Director: ${it.joinToString(", ")}" }, preview.description, preview.logo, null, null, null, preview.type, preview.type, preview.id, null))
        } else {
            resumeDao.deleteByContentId(contentId)
        }
        if (ServerIdCodec.isServerId(preview.id)) {
            // Failures from the server push are caught and dropped, so the later steps still run.
            runCatching {
                ServerRepository(context).pushWatchedStatus(preview.id, watched)
            }
        } else if (!isSeriesType(preview.type)) {
            val meta = AddonMetaCache.get(preview.type, preview.id)
            // The year keeps its first four characters: "2019-2021" gives 2019, and a non-numeric
            // year gives null.
            val placeholderEntry = SyncCoordinator.buildWatchEntry(preview.id, preview.name, false, null, null, null, preview.year?.take(4)?.toIntOrNull(), meta?.imdbId, meta?.tmdbId)
            if (watched) ScrobbleSync.scrobbleStopInBackground(context, placeholderEntry) else ScrobbleSync.clearWatchedInBackground(context, placeholderEntry)
        }
        Unit
    }
    onMarkWatched()
    AccountSyncManager.requestSync(context)
}
