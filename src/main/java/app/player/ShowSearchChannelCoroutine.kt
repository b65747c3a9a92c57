/*
 * Runs the channel lookup on Dispatchers.IO and, if it returns a pair, switches the live player to
 * that channel as a search-overlay tune.
 */
package app.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.player.PlayerActivity

suspend fun showSearchChannelCoroutine(
   playerActivity: PlayerActivity,
   recordingId: Long,
   discoveryIndex: Int,
   streamUrl: String,
   authHeader: String,
   playlistId: String
) {
   val resolved =
      withContext(Dispatchers.IO) {
         startPlaybackCoroutine(
            playerActivity,
            recordingId,
            discoveryIndex,
            streamUrl,
            authHeader,
            playlistId
         )
      } as Pair<*, *>?
   if (resolved != null && playerActivity.isLive && playerActivity.player != null) {
      // The pair is cast as Channel first and String second. The switch is skipped unless playback
      // is still live and a player exists.
      playerActivity.switchToChannel(
         resolved.first as Channel,
         TuneSource.SEARCH_OVERLAY,
         resolved.second as String
      )
   }
}
