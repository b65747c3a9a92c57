/*
 * Deferred focus step for the search screen: it tries requestLeanbackFocus and falls back to
 * requestSearchFocus, while any kind other than 0 first scrolls the results back to the top.
 */
package app.vod

import androidx.recyclerview.widget.LinearLayoutManager
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.vod.VodSearchActivity

class SearchScrollAction(
    private val activity: VodSearchActivity,
    private val kind: Int
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // The scroll is skipped when the layout manager is not a LinearLayoutManager.
        when (kind) {
            0 -> {
                if (!activity.requestLeanbackFocus()) {
                    activity.requestSearchFocus()
                }
            }

            else -> {
                (activity.recycler.layoutManager as? LinearLayoutManager)
                    ?.scrollToPositionWithOffset(0, 0)
                if (!activity.requestLeanbackFocus()) {
                    activity.requestSearchFocus()
                }
            }
        }
    }
}
