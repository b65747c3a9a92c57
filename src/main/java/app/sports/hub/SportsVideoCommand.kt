/*
 * A zero-argument command for SportsVideoActivity: mode 0 closes the activity, and any other mode
 * starts the intent that SportsYouTube.appIntent builds from the activity's videoId.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsYouTube
import kotlin.jvm.internal.Lambda

class SportsVideoCommand(private val activity: tv.mitalin.iptv.ui.sports.SportsVideoActivity, private val mode: Int) : Lambda<Unit>(arity = 0), Function0<Unit> {
    override fun invoke() {
        when(this.mode) {
            0 -> {
                this.activity.finish()
            }
            else -> {
                this.activity.startActivity(SportsYouTube.appIntent(this.activity.videoId))
            }
        }
    }
}
