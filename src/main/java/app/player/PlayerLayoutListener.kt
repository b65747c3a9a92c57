package app.player

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * kind 0: [first] is a row (may be null) and [second] its [AddonPlayerActivity]; the row stays
 * visible while the overlay is shown or either activity flag is set.
 * Other kinds: [first] is an activity and [second] a view that gets addon UI translations.
 */
class PlayerLayoutListener(
    private val first: KeyEvent.Callback?,
    private val second: KeyEvent.Callback?,
    private val kind: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Runs on every layout pass, so the row's visibility is recomputed each time the tree lays
     * out, not only when a flag changes.
     */
    override fun onGlobalLayout() {
        when (kind) {
            0 -> {
                val addonActivity = second as AddonPlayerActivity
                // A null row is allowed; the safe call then skips the update.
                val castControls = first as LinearLayout?
                castControls?.visibility =
                    if (addonActivity.overlay.visibility != View.VISIBLE &&
                        !addonActivity.isRemoteFocusRestorePending &&
                        !addonActivity.isPlaybackAutoRestartInProgress
                    ) View.GONE else View.VISIBLE
            }
            else -> {
                val activity = first as Activity
                if (!activity.isFinishing && !activity.isDestroyed) AppUiTranslator.applyToViewTree(second as View)
            }
        }
    }
}
