package app.vod

import android.view.View
import tv.mitalin.iptv.ui.vod.VodLibraryActivity

/**
 * Type 0 moves focus into the list when the recycler itself gains focus;
 * any other type remembers the focused view.
 */
internal class TrackFocusListener(
    private val activity: VodLibraryActivity,
    private val type: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (type) {
            0 -> {
                // Focus is redirected only when no child already holds it and there is an item to
                // receive it.
                if (hasFocus &&
                    activity.recycler.focusedChild == null &&
                    activity.adapter.items.size > 0
                ) {
                    activity.focusFirstItem()
                }
            }
            else -> {
                if (hasFocus) {
                    activity.lastFocusedView = v
                    // Focusing any other tracked view also clears loadedOnce.
                    activity.loadedOnce = false
                }
            }
        }
    }
}
