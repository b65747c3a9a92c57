/*
 * Sends one playback event with its progress to each tracking service the stream has enabled, in
 * the order Trakt, Simkl, MDBList. Trakt goes through the SyncCoordinator session when that
 * session reports connected, and through the stored integration settings otherwise, never both.
 * Errors from the Simkl, MDBList or direct Trakt call are logged, and the remaining services still
 * run.
 */
package app.tracking

import android.content.Context
import android.util.Log
import app.kotlin.SyncCoordinator

internal suspend fun scrobbleJob(
    trackingInfo: TrackingMediaItem,
    context: Context,
    streamId: String,
    progressPercent: Float,
    internalEvent: String
) {
    if (!trackingInfo.hasValidIds()) {
        return
    }

    // An episode with a null, zero or negative season or episode number is dropped, because null
    // is read as 0.
    if (trackingInfo.isEpisode && ((trackingInfo.season ?: 0) <= 0 || (trackingInfo.episode ?: 0) <= 0)) {
        return
    }

    val store = IntegrationsStore(context)
    val integrations = store.loadIntegrations(streamId)
    // Progress is clamped to 0..100, so 104.5 is sent as 100 and -3 as 0.
    val clampedProgress = progressPercent.coerceIn(0f, 100f)
    val mediaKey = trackingInfo.cacheKey()

    // Trakt scrobble: the shared library client when it is connected, otherwise the direct integrations client.
    val traktClient = SyncCoordinator.buildTraktSession(context, streamId)
    val sharedStatus = traktClient?.getStatus(false)
    // A connected session that is disabled or has scrobbling off sends nothing to Trakt and does
    // not fall back to the direct client; this branch has no try, so its errors leave the
    // function.
    if (traktClient != null && sharedStatus != null && sharedStatus.connected) {
        if (sharedStatus.enabled && sharedStatus.scrobble) {
            if (!ScrobbleSync.shouldSkipScrobble(streamId, "trakt", internalEvent, mediaKey, clampedProgress)) {
                val sharedPosted = traktClient.postEvent(internalEvent, trackingInfo, clampedProgress, null, null)
                // The scrobble is cached and the watch recorded only when the post succeeded.
                if (sharedPosted) {
                    ScrobbleSync.cacheScrobble(streamId, "trakt", internalEvent, mediaKey, clampedProgress)
                    ScrobbleSync.recordWatched(context, streamId, internalEvent, trackingInfo, clampedProgress)
                }
            }
        }
    } else {
        val trakt = integrations.trakt
        if (trakt.isConfigured && trakt.scrobbleEnabled) {
            try {
                ScrobbleSync.scrobbleTrakt(store, streamId, trakt, internalEvent, trackingInfo, clampedProgress)
                // A stop near the end counts as watched.
                if (internalEvent == "stop" && clampedProgress >= 80f) {
                    ScrobbleSync.recordWatched(context, streamId, internalEvent, trackingInfo, clampedProgress)
                }
            } catch (e: Throwable) {
                Log.w("TrackingScrobbleMgr", "Trakt scrobble ($internalEvent) failed: ${e.message}")
            }
        }
    }

    // Simkl scrobble
    val simkl = store.withSimklGrant(streamId, integrations.simkl)
    if (simkl.isConnected && simkl.scrobbleEnabled) {
        try {
            ScrobbleSync.scrobbleSimkl(store, streamId, simkl, internalEvent, trackingInfo, clampedProgress)
        } catch (e: Throwable) {
            Log.w("TrackingScrobbleMgr", "Simkl scrobble ($internalEvent) failed: ${e.message}")
        }
    }

    // MDBList scrobble
    val mdb = integrations.mdblist
    if (mdb.isConfigured && mdb.scrobbleEnabled) {
        try {
            ScrobbleSync.scrobbleMdblist(store, streamId, mdb, internalEvent, trackingInfo, clampedProgress)
        } catch (e: Throwable) {
            Log.w("TrackingScrobbleMgr", "MDBList scrobble ($internalEvent) failed: ${e.message}")
        }
    }
}
