package app.profile

import android.view.View
import kotlin.jvm.internal.Ref

internal class FocusFallbackRunnable(
    private val ref: Ref.ObjectRef<View?>,
    private val views: ArrayList<View>,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            // Focuses ref's view if it is set, otherwise the result of O0.l_2.A0(views); a null
            // result focuses nothing.
            0 -> (ref.element ?: O0.l_2.A0(views))?.requestFocus()
            else -> (ref.element ?: O0.l_2.A0(views))?.requestFocus()
        }
    }
}
