/*
 * Requests focus on owner when run; modes 0 to 4 skip this if the view is detached, other modes
 * always request it.
 */
package app.ui

import android.view.View

class ViewFocusRunnable(
    val owner: View,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0, 1, 2, 3, 4 -> { if (owner.isAttachedToWindow) owner.requestFocus() }
            5 -> owner.requestFocus()
            else -> owner.requestFocus()
        }
    }
}
