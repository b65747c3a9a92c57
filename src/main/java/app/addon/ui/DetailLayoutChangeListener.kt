/*
 * One-shot layout listener that sizes the detail screen once the root has a nonzero height. The
 * poster is set to match the root's height. The content is made taller than the root by
 * episodesTranslationPx (dp(28) plus dp(230)), and then focus goes to the play button.
 */
package app.addon.ui

import android.view.View
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class DetailLayoutChangeListener(
    private val activity: AddonDetailActivity,
    private val poster: View,
    private val content: View
    ) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Unregisters before the height check, so a later relayout never runs this again, even
        // after an early return.
        v?.removeOnLayoutChangeListener(this)
        val rootView = activity.findViewById<View>(android.R.id.content)
        val rootHeight = rootView.height
        if (rootHeight <= 0) {
            return
        }
        val visibleHeightPx = activity.dp(230)
        activity.episodesTranslationPx = activity.dp(28) + visibleHeightPx

        val posterParams = poster.layoutParams
        posterParams.height = rootHeight
        poster.layoutParams = posterParams
        val extraHeight = activity.episodesTranslationPx
        val contentParams = content.layoutParams
        contentParams.height = rootHeight + extraHeight
        content.layoutParams = contentParams
        content.requestLayout()
        // Focus is posted so it runs after the layout just requested.
        activity.buttonPlay.post { activity.buttonPlay.requestFocus() }
    }
}
