package app.sports.hub

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import kotlin.jvm.internal.Lambda

class KeyFilterDialog(context: Context) : Dialog(context) {
    var pendingAction: Lambda<*>? = null
    var keyFilter: ((KeyEvent) -> Boolean)? = null

    /** Run by the hub's dismiss handler when the dialog closes: cancels the dialog's pending work. */
    var shownCallback: (() -> Any?)? = null

    /**
     * Whether the hub may open [feature] from this dialog: the sports hub entitlement, as
     * checkAvailable() tells it (which shows the upsell when it is missing).
     */
    fun requestFeatureConfirmation(feature: String): Boolean =
        (ownerActivity as? tv.mitalin.iptv.ui.sports.SportsHubActivity)?.checkAvailable() ?: isShowing


    // Lets the filter consume keys before the dialog handles them
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val callback = this.keyFilter
        // If no filter is set or the filter returns false, the dialog's normal key handling runs.
        if (callback != null && callback.invoke(event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
