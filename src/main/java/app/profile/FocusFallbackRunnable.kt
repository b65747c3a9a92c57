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
            // Focuses ref's view if it is set, otherwise the result of views.firstOrNull(); a null
            // result focuses nothing.
            0 -> (ref.element ?: views.firstOrNull())?.requestFocus()
            else -> (ref.element ?: views.firstOrNull())?.requestFocus()
        }
    }
}
