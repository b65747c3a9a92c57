/*
 * Adapts a no-argument lambda to View.OnClickListener, running it on each click and ignoring the
 * clicked view.
 */
package app.addon.ui

import android.view.View

class ClickActionListener(
    private val action: () -> Unit,
) : View.OnClickListener {
    override fun onClick(view: View) {
        action()
    }
}
