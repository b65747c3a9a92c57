/*
 * Forwards its arguments unchanged to PlayerActivity.resolveChannel and returns whatever that call
 * yields.
 */
package app.player

import tv.mitalin.iptv.ui.player.PlayerActivity

suspend fun startPlaybackCoroutine(
   playerActivity: PlayerActivity,
   recordingId: Long,
   discoveryIndex: Int,
   streamUrl: String,
   authHeader: String,
   playlistId: String
) = PlayerActivity.resolveChannel(
   playerActivity,
   recordingId,
   discoveryIndex,
   streamUrl,
   authHeader,
   playlistId
)
