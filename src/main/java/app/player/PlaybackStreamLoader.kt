/*
 * Looks up streams for a video on the IO dispatcher and hands them to the activity for display.
 */
package app.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class PlaybackStreamLoader(
    private val activity: AddonPlayerActivity,
    private val videoId: String,
) {
    suspend fun load() {
        val loadedStreams = withContext(Dispatchers.IO) {
            ImdbIdLookup(videoId).lookup() as List<*>
        }
        // An empty result or a finishing activity leaves the previous streamsCache and its display
        // untouched.
        if (!activity.isFinishing && loadedStreams.isNotEmpty()) {
            activity.streamsCache = loadedStreams
            activity.renderStreams()
        }
    }
}
