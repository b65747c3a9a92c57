package app.player

import android.content.DialogInterface

/**
 * Dismiss listener that runs [callback]: type 0 skips a null callback,
 * any other type invokes it unconditionally.
 */
internal class DismissCallbackListener(
    private val callback: (() -> Unit)?,
    private val type: Int,
) : android.content.DialogInterface.OnDismissListener {
    override fun onDismiss(di: android.content.DialogInterface?) {
        // Any non-zero type throws NullPointerException if callback is null.
        when (type) {
            0 -> callback?.invoke()
            else -> callback!!.invoke()
        }
    }
}
