/*
 * A click listener that calls the toggle's onMove with -1 when step is 0, and with +1 for any
 * other step.
 */
package app.settings

import android.view.View

internal class AdjustClickListener(
    private val item: Toggle,
    private val step: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (step) {
            0 -> item.onMove?.invoke(-1)
            else -> item.onMove?.invoke(1)
        }
    }
}
