/*
 * Click listener that routes by variant: 0 opens the player activity, 1 shows voice search, and
 * any other value releases playback.
 */
package app.search

import android.view.View
import tv.mitalin.iptv.ui.search.SearchActivity

class SearchClickListener(
    private val activity: SearchActivity,
    private val variant: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (variant) {
            0 -> activity.launchPlayerActivity()
            1 -> activity.showVoiceSearch()
            else -> activity.releasePlayback(true)
        }
    }
}
