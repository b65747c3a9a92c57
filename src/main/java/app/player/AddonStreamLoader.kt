/*
 * Resolves a replacement stream for the addon player and restarts playback with it. The addon is
 * queried off the main thread, and only directly playable candidates are kept. The loader prefers
 * a candidate from the preferred addon whose headline matches the subtitle, then any candidate
 * from that addon, then the first one. It then updates the activity's content id and headers,
 * records the last link and the origin, and restarts the player at the saved position. If nothing
 * is playable it shows an error, and if the result is the URL already playing it retries a limited
 * number of times.
 */
package app.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.isDirectlyPlayable
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class AddonStreamLoader(
    private val activity: AddonPlayerActivity,
    private val streamKey: String,
    private val startPosition: Long,
    private val streamId: String,
    private val title: String
) {
    suspend fun load() {
        // Any exception from the fetch becomes null, so a failed lookup follows the same error
        // path as an empty result.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                activity.fetchAddonStreams(title, streamId, false)
            }
        }.getOrNull()

        // The activity may have closed while the IO call ran; in that case the player is left
        // untouched.
        if (activity.isFinishing || activity.isDestroyed) return

        val playable = result?.mapNotNull { candidate ->
            candidate.takeIf { it.isDirectlyPlayable }
        }.orEmpty()

        // For example, given [A, B, B with a matching headline] where B is the preferred addon,
        // the third wins; without that match the first B wins; with no B at all, A wins.
        val selected = playable.firstOrNull { candidate ->
            candidate.addonName == activity.preferredAddonName && candidate.headline == activity.subtitle
        } ?: playable.firstOrNull { candidate ->
            candidate.addonName == activity.preferredAddonName
        } ?: playable.firstOrNull()

        val nextUrl = selected?.url
        if (nextUrl == null) {
            activity.showPlaybackError(streamKey)
            return
        }

        // Getting back the URL already in use means nothing new resolved: a forced reload is tried
        // only while loadGeneration is 0 or 1, and after that the error is shown.
        if (nextUrl == activity.contentId) {
            if (activity.loadGeneration < 2) {
                activity.reloadPlayer(forceAddonResolve = true)
            } else {
                activity.showPlaybackError(streamKey)
            }
            return
        }

        activity.contentId = nextUrl
        // The current headers are kept when the chosen stream carries no proxy request headers.
        activity.params = selected?.behaviorHints?.proxyHeaders?.request ?: activity.params
        activity.contentId2?.let { id2 ->
            activity.playback.setLastLink(id2, nextUrl)
        }
        // The origin is stored under the new URL only when the candidate names its addon.
        selected?.addonUrl?.let { addonUrl ->
            PlaybackOriginStore(activity).saveOrigin(
                nextUrl,
                PlaybackAuthorisation.Origin(addonUrl = addonUrl)
            )
        }
        // The old player is released before the new one starts, which then plays automatically
        // from startPosition.
        activity.releasePlayer()
        activity.startPlayback(
            params = activity.params,
            startPosition = startPosition,
            autoPlay = true
        )
    }
}
