package app.cast

import android.view.View

/** Listener that forwards a click to a [CastDiscoveryManager] action. */
class CastPlaybackClickListener(
    val castManager: CastDiscoveryManager,
    val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Action 1 seeks to the start. Action 0 and any unknown value toggle playback.
        when (action) {
            0 -> castManager.togglePlayback()
            1 -> castManager.seek(0L)
            else -> castManager.togglePlayback()
        }
    }
}
