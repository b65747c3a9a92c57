/*
 * Marks or unmarks a VOD movie as watched. The account-level change runs on the IO dispatcher, and
 * the rest runs in the caller's context. The movie is then described for scrobble sync, which
 * either stops or clears its watch. Finally, watch state is refreshed, recording is started and a
 * toast confirms the change.
 */
package app.vod

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.kotlin.SyncCoordinator
import app.tracking.ScrobbleSync
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodDetailActivity

internal suspend fun VodDetailActivity.markWatched(stream: VodStream, watched: Boolean) {
    withContext(Dispatchers.IO) {
        if (watched) {
            AccountSyncManager.markWatched(this@markWatched, "vod", stream.vodId)
        } else {
            AccountSyncManager.unmarkWatched(this@markWatched, stream.vodId)
        }
    }
    val detailValue = detail
    val contentId = buildStorageKey(stream)
    // Detail metadata wins where present; a blank detail name or a missing year falls back to the
    // stream.
    val name = detailValue?.name?.takeIf { !it.isBlank() } ?: stream.name
    val year = detailValue?.year ?: stream.year
    val imdbId = detailValue?.imdbId
    val tmdbId = detailValue?.tmdbId?.takeIf { it > 0 } ?: stream.tmdbId
    val parsedContentId = SyncCoordinator.parseAddonContentIdWithDefaults(
        contentId,
        name,
        false,
        null,
        null,
        null,
        year,
        imdbId,
        tmdbId.takeIf { it > 0 },
    )
    if (watched) {
        ScrobbleSync.scrobbleStopInBackground(this@markWatched, parsedContentId)
    } else {
        ScrobbleSync.clearWatchedInBackground(this@markWatched, parsedContentId)
    }
    AccountSyncManager.refreshWatchState(this@markWatched)
    VodDetailActivity.startRecording(this@markWatched, stream)
    Toast.makeText(
        this@markWatched,
        if (watched) "Marked as watched" else "Marked as unwatched",
        Toast.LENGTH_SHORT,
    ).show()
}
