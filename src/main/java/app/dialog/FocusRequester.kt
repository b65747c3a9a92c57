/*
 * Runnable that requests focus on its TextView when run, taking the same path for every kind.
 */
package app.dialog

import android.widget.TextView

class FocusRequester(val target: TextView, val kind: Int) : Runnable {
    override fun run() {
        when (this.kind) {
            0 -> target.requestFocus()
            1 -> target.requestFocus()
            2 -> target.requestFocus()
            else -> target.requestFocus()
        }
    }
}
