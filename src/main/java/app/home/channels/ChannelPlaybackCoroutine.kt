/*
 * Resolves a channel's stream link on the IO dispatcher, then, if this tune is still the current
 * one, loads the resulting URL into the given ExoPlayer and starts playback. The channel is copied
 * with the passed streamUrl, streamId and playlistId before resolving. After resolving, identity
 * checks against playbackSession, PlaybackState and the activity decide whether the result still
 * applies; if any check fails, the player and shared state are left untouched. The chosen URL is
 * recorded on the activity and in PlaybackState before the player is stopped, given a new source
 * and prepared.
 */
package app.home.channels

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.StalkerLinkResolver
import tv.mitalin.iptv.data.buildRequestHeaders
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.resolveUserAgent
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackRecoveryController
import tv.mitalin.iptv.util.PlaybackState
import tv.mitalin.iptv.util.PlayerFactory

class ChannelPlaybackCoroutine(
    val streamUrl: String,
    val activity: TvHomeActivity,
    val channel: Channel,
    val streamId: Int,
    val playlistId: Long,
    val playbackSession: PlaybackRecoveryController,
    val expectedToken: Long,
    val player: ExoPlayer
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The prefix match ignores case; stalker:direct: URLs may reuse a cached link, all others
        // bypass the cache.
        val isStalkerDirect = streamUrl.startsWith("stalker:direct:", ignoreCase = true)
        // A resolver failure gives null here, so playback falls back to PlaybackState.streamUrl
        // below.
        val resolved: Channel? = try {
            val channelForUrl = channel.copy(streamId = streamId, streamUrl = streamUrl, playlistId = playlistId)
            withContext(Dispatchers.IO) { StalkerLinkResolver(channelForUrl, !isStalkerDirect, activity).resolve() }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            null
        }
        // Drop the result if another tune happened meanwhile
        if (playbackSession.released || expectedToken != playbackSession.userTuneCount || PlaybackState.playerListener !== playbackSession || PlaybackState.player !== player || PlaybackState.lastPositionMs != playlistId || PlaybackState.lastErrorCode != streamId || activity.pendingCategoryId2 != streamUrl || activity.isFinishing || activity.isDestroyed) {
            return
        }
        val playbackUrl = resolved?.streamUrl ?: PlaybackState.streamUrl
        // With neither a resolved nor an earlier URL, the method returns before the player is
        // stopped.
        playbackUrl ?: return
        val playlistSettings = activity.playlistSettings.getSettings(playlistId)
        val playbackUserAgent = playlistSettings.userAgent
        val localPlayerUserAgent = resolveUserAgent(playbackUserAgent, true)
        // An empty header map becomes null, which selects the plain MediaItem path at the else
        // branch.
        val mediaRequestHeaders = buildRequestHeaders(localPlayerUserAgent, playbackUrl, true).takeIf { h -> h.isNotEmpty() }
        activity.lastStreamUrl = playbackUrl
        PlaybackState.streamUrl = playbackUrl
        PlaybackState.subtitleLanguage = localPlayerUserAgent
        PlaybackState.trackSelections = mediaRequestHeaders
        // The player is stopped before its source is replaced.
        player.stop()
        if (mediaRequestHeaders != null) {
            val uri = Uri.parse(playbackUrl)
            // The player helper's data source factory is reused when one is found; otherwise null
            // is passed on.
            val dataSourceFactory = PlayerFactory.findPlayerHelper(player)?.source
            val mediaSource = PlayerFactory.createPlaybackSource(
                activity,
                uri,
                localPlayerUserAgent,
                mediaRequestHeaders,
                dataSourceFactory,
                null,
                null
            )
            player.setMediaSource(mediaSource)
        } else {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(playbackUrl)))
        }
        player.prepare()
        // playWhenReady set after prepare starts playback as soon as the player is ready.
        player.playWhenReady = true
    }
}
