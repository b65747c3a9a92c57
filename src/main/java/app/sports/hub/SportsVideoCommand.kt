package app.sports.hub

import android.support.v4.media.session.a_2
import kotlin.jvm.internal.Lambda

class SportsVideoCommand(private val activity: tv.mitalin.iptv.ui.sports.SportsVideoActivity, private val mode: Int) : Lambda<Unit>(arity = 0), Function0<Unit> {
    override fun invoke() {
        // Mode 0 closes the screen. Any other mode hands the activity and its video id on.
        when(this.mode) {
            0 -> {
                this.activity.finish()
            }
            else -> {
                a_2.G(this.activity, this.activity.videoId)
            }
        }
    }
}
