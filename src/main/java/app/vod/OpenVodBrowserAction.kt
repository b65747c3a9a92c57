/*
 * Callback that leaves the current activity. With a url, it plays the stream and then finishes.
 * Otherwise it opens the browse screen for the playlist's series or movies and finishes.
 */
package app.vod

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.ui.vod.StalkerVideoActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

class OpenVodBrowserAction(
    private val activity: StalkerVideoActivity,
    private val url: String?,
    private val isSeries: Boolean,
    private val playlistId: Long,
    private val autoPlay: Boolean
) : Function0<Unit> {
    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed()) return
        if (url != null) {
            activity.lifecycleScope.launch {
                StalkerVideoActivity.Companion.playStream(activity, url, autoPlay)
                // Checked again because playStream suspends, and the activity may have been closed
                // meanwhile.
                if (!activity.isFinishing() && !activity.isDestroyed()) activity.finish()
            }
            // Returning here keeps the browse screen from opening alongside playback.
            return
        }
        val intent = Intent(activity, VodBrowseActivity::class.java)
            .putExtra("extra_mode", if (isSeries) "series" else "movies")
            .putExtra("extra_playlist_id", playlistId)
        activity.startActivity(intent)
        activity.finish()
    }
}
