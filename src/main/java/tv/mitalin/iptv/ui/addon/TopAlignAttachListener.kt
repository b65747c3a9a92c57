package tv.mitalin.iptv.ui.addon

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps [TopAlignLinearLayoutManager]'s memory of the last aligned child valid: a child that
 * leaves the list is forgotten, so when it comes back it is aligned again.
 */
class TopAlignAttachListener(private val manager: TopAlignLinearLayoutManager) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(view: View) = Unit

    override fun onChildViewDetachedFromWindow(view: View) {
        if (manager.lastFocusedChild === view) manager.lastFocusedChild = null
    }
}
