/*
 * Loads subtitles for the streams activity's content type and id on the IO dispatcher. It stores
 * them in subtitleExtras back on the calling dispatcher unless the activity is already finishing.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

class StreamsLoader(
    val activity: AddonStreamsActivity,
) {
    suspend fun run() {
        val sub = withContext(Dispatchers.IO) {
            activity.addonRepository.subtitles(activity.contentType, activity.contentId)
        }
        if (activity.isFinishing) return
        activity.subtitleExtras = sub
    }
}
