/*
 * Once a dialog is shown, scrolls its list to a clamped start position and, unless extra is set,
 * posts a focus request for that item. With no list or no items, it focuses the fallback view
 * instead.
 */
package app.player

import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.RecyclerFocusRunnable
import kotlin.jvm.internal.Ref

class ScrollOnShowListener(
    private val value: Ref.ObjectRef<*>,
    private val lean: List<*>,
    private val lifecycle: Int,
    private val extra: Boolean,
    private val connection: Ref.ObjectRef<*>
) : DialogInterface.OnShowListener {
    override fun onShow(view: DialogInterface?) {
        val recyclerView = value.element as RecyclerView?
        if (recyclerView != null && lean.isNotEmpty()) {
            // Clamps into the list's range, e.g. 7 with 5 items gives 4 and -2 gives 0.
            val pos = lifecycle.coerceIn(0, lean.size.coerceAtLeast(0) - 1)
            recyclerView.scrollToPosition(pos).apply {
                if (!extra) recyclerView.post(RecyclerFocusRunnable(recyclerView, pos, 6))
            }
        } else if (!extra) {
            (connection.element as View?)?.post(FocusRequestTask(connection as Ref.ObjectRef<View?>, 0))
        }
    }
}
