/*
 * Handles D-pad keys on a focused row in reorder mode. Up and down move the selected item one step
 * or steer focus, and left and right toggle visibility of an unselected item. The selection is the
 * normalized key in the shared selectedKey holder.
 */
package app.ui

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kotlin.SupportUtils
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.addon.CatalogOrderMerger

/** Key handling for the section-order list. */
class CatalogRowKeyListener(
    val holder: CatalogViewHolder,
    val items: ArrayList<CatalogItem>,
    val selectedKey: Ref.ObjectRef<String?>,
    val organizeView: TextView,
    val moveResultPending: Ref.BooleanRef,
    val moveResultKey: Ref.ObjectRef<RecyclerView.Adapter<*>>,
    val recyclerView: RecyclerView,
    val hintView: TextView,
    val targetView: TextView,
    val theme: PaletteColors,
    val reorderMode: Boolean,
) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down events act, so a press and its release do not act twice.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val pos = holder.bindingAdapterPosition
        // A stale or unset position is passed on unhandled.
        if (pos !in items.indices) return false
        val item = items[pos]
        val itemKey = CatalogOrderMerger.normalizeCatalogKey(item.key)
        val isSelected = selectedKey.element == itemKey
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                return if (isSelected) {
                    SupportUtils.moveItem(items, moveResultPending, moveResultKey, recyclerView, hintView, selectedKey, targetView, theme, reorderMode, pos, -1)
                    true
                } else {
                    // Consuming UP on the first row keeps focus from leaving the list; other rows
                    // let normal focus search move up.
                    pos == 0
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                return if (isSelected) {
                    SupportUtils.moveItem(items, moveResultPending, moveResultKey, recyclerView, hintView, selectedKey, targetView, theme, reorderMode, pos, 1)
                    true
                } else if (pos == items.lastIndex) {
                    // DOWN on the last unselected row jumps focus to the organize view.
                    organizeView.requestFocus()
                    true
                } else false
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Left and right are consumed even for the selected row, so focus never leaves it
                // sideways.
                if (!isSelected) SupportUtils.toggleItemVisibility(items, moveResultPending, moveResultKey, hintView, selectedKey, targetView, theme, reorderMode, pos)
                return true
            }
        }
        return false
    }
}
