/*
 * Runs SubtitlesLoader on the IO dispatcher and stores its result on the activity.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

class SubtitleExtrasLoader(
    private val activity: AddonStreamsActivity
    ) {
    suspend operator fun invoke() {
        val extras = withContext(Dispatchers.IO) { SubtitlesLoader(activity)(this) }
        // The result is dropped if the activity started finishing during the load.
        if (!activity.isFinishing()) {
            activity.subtitleExtras = extras
            }
        }
    }
