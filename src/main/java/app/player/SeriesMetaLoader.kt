/*
 * Fetches series streams for the video's id through the activity on the IO dispatcher, with any
 * failure turned into an empty list.
 */
package app.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class SeriesMetaLoader(private val video : MetaVideo, private val activity : AddonPlayerActivity) {
  // Any failure falls back to an empty list.
  private suspend fun load() = runCatching {
    val id = video . id
    withContext(Dispatchers.IO) { activity.fetchAddonStreams("series", id, true) }
  }. getOrDefault(emptyList())
}
