package app.sports.hub

import app.kotlin.AppHelpers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.HistoryWriter
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * Resolves the freshest source for [channel] (falling back to [channel] itself when that fails)
 * and opens it in the player.
 */
suspend fun CoroutineScope.playSportsChannel(
    launcher: SportsHubActivity,
    channel: Channel,
    event: SportsEvent,
): Unit {
    val sources = MultiviewSources(launcher)
    // Any exception thrown while resolving, other than cancellation, is captured here instead of
    // escaping. Failure, or a null result, falls back to the channel as passed in.
    val resolvedResult =
        runCatching {
            val access = MultiviewSourceId(channel.playlistId, channel.streamId)
            sources.resolve(access)
        }
    resolvedResult.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    val resolved = resolvedResult.getOrNull() ?: channel
    PlaybackState.release(false)
    // History records the resolved channel, so it matches what the player opens.
    HistoryWriter.recordChannel(launcher, resolved)
    val intent = AppHelpers.createPlayerIntent(launcher)
    intent.putExtra("extra_playlist_id", resolved.playlistId)
    intent.putExtra("extra_stream_id", resolved.streamId)
    intent.putExtra("extra_channel_name", resolved.name)
    intent.putExtra("extra_stream_url", resolved.streamUrl)
    intent.putExtra("extra_channel_logo_url", resolved.logoUrl)
    // The user agent is looked up for the resolved channel's playlist, the same one its stream URL
    // came from.
    intent.putExtra("extra_user_agent", sources.userAgent(resolved.playlistId))
    intent.putExtra("extra_use_shared_player", true)
    intent.putExtra("extra_programme_title", event.title)
    launcher.startActivity(intent)
}
