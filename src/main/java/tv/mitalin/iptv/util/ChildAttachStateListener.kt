/*
 * Passes each RecyclerView child, as it attaches to the window, to
 * DisplayHelper.disableTouchFocusRecursive; detaching does nothing.
 */
package tv.mitalin.iptv.util

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ChildAttachStateListener : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(view: View) {
        DisplayHelper.disableTouchFocusRecursive(view)
    }

    override fun onChildViewDetachedFromWindow(view: View) {}
}
