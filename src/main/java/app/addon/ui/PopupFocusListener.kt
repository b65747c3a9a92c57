/*
 * Runs once, removing itself on the first layout change; if the popup is still showing, it focuses
 * the item view at scrollPosition or, when that holder isn't bound, the first child.
 */
package app.addon.ui

import android.view.View
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class PopupFocusListener(
    private val popupHolder: Ref.ObjectRef<PopupWindow?>,
    private val recyclerView: RecyclerView,
    private val scrollPosition: Int
    ) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        v.removeOnLayoutChangeListener(this)
        // A null holder throws just like reading an uninitialised lateinit property.
        val p = popupHolder.element ?: throw UninitializedPropertyAccessException("lateinit property popup has not been initialized")
        if (!p.isShowing) return
        (recyclerView.findViewHolderForAdapterPosition(scrollPosition)?.itemView ?: recyclerView.getChildAt(0))?.requestFocus()
        }
    }
