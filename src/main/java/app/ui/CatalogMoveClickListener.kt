/*
 * Outside reorder mode, turns a tap on a row's up or down button into a one-step move through
 * SupportUtils.moveItem, using the shared refs and views handed over by CatalogAdapter.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kotlin.SupportUtils
import kotlin.jvm.internal.Ref

/** Up/down buttons shown outside reorder mode. */
class CatalogMoveClickListener(
    val holder: CatalogViewHolder,
    val items: ArrayList<CatalogItem>,
    val moveResultPending: Ref.BooleanRef,
    val moveResultKey: Ref.ObjectRef<RecyclerView.Adapter<*>>,
    val recyclerView: RecyclerView,
    val hintView: TextView,
    val selectedKey: Ref.ObjectRef<String?>,
    val targetView: TextView,
    val theme: PaletteColors,
    val reorderMode: Boolean,
    /** 0 = up, otherwise down */
    val direction: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (direction) {
            0 -> {
                // Position is read at click time, so it reflects moves made since this row was
                // bound.
                val pos = holder.bindingAdapterPosition
                SupportUtils.moveItem(items, moveResultPending, moveResultKey, recyclerView, hintView, selectedKey, targetView, theme, reorderMode, pos, -1)
            }
            else -> {
                val pos = holder.bindingAdapterPosition
                // Delta +1 moves the item down one place, as -1 above moves it up one.
                SupportUtils.moveItem(items, moveResultPending, moveResultKey, recyclerView, hintView, selectedKey, targetView, theme, reorderMode, pos, 1)
            }
        }
    }
}
