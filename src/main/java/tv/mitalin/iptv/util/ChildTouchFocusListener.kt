package tv.mitalin.iptv.util

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Stops every row a recycler attaches from taking focus in touch mode. */
class ChildTouchFocusListener : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(view: View) {
        DisplayHelper.disableTouchFocusRecursive(view)
    }

    override fun onChildViewDetachedFromWindow(view: View) {}
}
