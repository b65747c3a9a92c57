/*
 * Resolves a channel stream URL off the main thread and, if the tune is still current, restarts
 * the given ExoPlayer on the result. Resolution runs on Dispatchers.IO. Afterwards every session
 * and activity check must pass before headers are stored and preparePlayer is called.
 */
package app.player

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.StalkerLinkResolver
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackRecoveryController
import tv.mitalin.iptv.util.PlaybackState

suspend fun resolveChannelCoroutine(
   streamUrl: String,
   playerActivity: PlayerActivity,
   playbackRecoveryController: PlaybackRecoveryController,
   userId: Long,
   exoPlayer: ExoPlayer,
   recordingId: Long,
   discoveryIndex: Int,
   fallbackUrl: String,
   contentId: String
) {
   var channel: Channel? = null
   // Case-insensitive prefix test; its negation is what gets passed to the resolver.
   val isStalkerDirect = streamUrl.startsWith("stalker:direct:", true)
   try {
      val requestChannel = Channel(
         playerActivity.streamId, playerActivity.channelName,
         playerActivity.channelLogoUrl, playerActivity.epgChannelId.orEmpty(),
         null, 0, streamUrl,
         playlistId = playerActivity.playlistId
      )
      channel = withContext(Dispatchers.IO) {
         StalkerLinkResolver(requestChannel, !isStalkerDirect, playerActivity).resolve()
      }
   } catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine stops instead of falling back to fallbackUrl.
      throw e
   } catch (e: Exception) {
      // Any other failure leaves channel null, so fallbackUrl is used below.
      channel = null
   }
   // Only continue while this request still belongs to the active playback session
   if (playbackRecoveryController.released || userId != playbackRecoveryController.userTuneCount) return
   if (PlaybackState.playerListener !== playbackRecoveryController) return
   val currentPlayer = playerActivity.player
   val player = playerActivity.exoPlayer
   if (currentPlayer !== exoPlayer) return
   if (player !== exoPlayer) return
   if (playerActivity.playlistId != recordingId) return
   if (playerActivity.streamId != discoveryIndex) return
   if (playerActivity.isFinishing) return
   if (playerActivity.isDestroyed) return
   val resolvedUrl = if (channel != null) channel.streamUrl else null
   // Example: the resolver throws, channel stays null, and url equals fallbackUrl.
   val url = resolvedUrl ?: fallbackUrl
   val userAgent = playerActivity.userAgent
   val buildRequestHeaders = ChannelHelper.buildRequestHeaders(
      userAgent ?: "",
      url,
      true
   )
   // An empty header map becomes null, which leaves the activity's existing requestHeaders
   // unchanged.
   val headers = if (buildRequestHeaders.isEmpty()) null else buildRequestHeaders
   if (headers != null) {
      playerActivity.requestHeaders = headers
      if (playerActivity.isLive) {
         PlaybackState.liveRequestHeaders = headers
      }
   }
   // A blank url, such as a failed resolve with a blank fallbackUrl, leaves the current playback
   // untouched.
   if (!url.isBlank()) {
      exoPlayer.stop()
      playerActivity.preparePlayer(exoPlayer, url, contentId)
   }
}
