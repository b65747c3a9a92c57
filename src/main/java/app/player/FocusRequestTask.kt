/*
 * Runnable that focuses the view held in a shared reference; mode 0 requires it to be set, and
 * other modes skip a null view.
 */
package app.player

import android.view.View
import kotlin.jvm.internal.Ref

class FocusRequestTask(
    private val row: Ref.ObjectRef<View?>,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> row.element!!.requestFocus()
            else -> row.element?.requestFocus()
        }
    }
}
