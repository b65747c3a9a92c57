package app.remote

import android.view.View

/**
 * Click listener that runs the given action.
 */
internal class CallbackClickListener(
    private val action: () -> Unit,
    val index: Int,
) : View.OnClickListener {
    /**
     * Runs the action on every click; the view and the index are not used.
     */
    override fun onClick(view: View?) {
        action()
    }
}
