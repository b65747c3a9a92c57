package app.sports.hub

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import kotlin.jvm.internal.Lambda

class KeyFilterDialog(context: Context) : Dialog(context) {
    var pendingAction: Lambda<*>? = null
    var keyFilter: KeyEventLambda? = null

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
