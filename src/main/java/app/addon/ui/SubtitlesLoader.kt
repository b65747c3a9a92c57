package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

class SubtitlesLoader(val activity: AddonStreamsActivity) {
    /**
     * Content type and id are read from the activity at call time, not at construction.
     */
    suspend operator fun invoke(scope: CoroutineScope) =
        activity.addonRepository.subtitles(activity.contentType, activity.contentId)
}
