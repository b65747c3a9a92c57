/*
 * Handles taps on catalog rows in one of two modes, fixed by which constructor was used. Both
 * modes read the row's current adapter position from the holder at click time, so a row that moved
 * since binding still maps to the right item. Kind 0 passes everything to
 * SupportUtils.toggleItemVisibility. Kind 1 keeps the reorder selection in a shared string ref,
 * redraws the affected rows and then refreshes the hint through SupportUtils.updateReorderHint.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kotlin.SupportUtils
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.addon.CatalogOrderMerger

/** Click listener for catalog rows: visibility toggle (kind 0) or reorder selection (kind 1). */
class ItemClickListener private constructor(
    private val kind: Int,
    private val holder: CatalogViewHolder,
    private val items: ArrayList<CatalogItem>,
    private val lastSelected: Ref.BooleanRef,
    private val selection: Ref.ObjectRef<*>,
    private val label: TextView,
    private val owner: Any,
    private val badge: TextView,
    private val palette: PaletteColors,
    private val visible: Boolean,
) : View.OnClickListener {

    /**
     * Kind 0: selection carries the adapter ref and owner carries the string ref; onClick casts
     * both back.
     */
    constructor(
        holder: CatalogViewHolder,
        items: ArrayList<CatalogItem>,
        lastSelected: Ref.BooleanRef,
        selection: Ref.ObjectRef<RecyclerView.Adapter<*>>,
        label: TextView,
        owner: Ref.ObjectRef<String?>,
        badge: TextView,
        palette: PaletteColors,
        visible: Boolean,
    ) : this(0, holder, items, lastSelected, selection, label, owner, badge, palette, visible)

    /**
     * Kind 1: the adapter is stored in owner and the string ref in selection.
     */
    constructor(
        holder: CatalogViewHolder,
        items: ArrayList<CatalogItem>,
        selection: Ref.ObjectRef<String?>,
        adapter: CatalogAdapter,
        label: TextView,
        badge: TextView,
        palette: PaletteColors,
        lastSelected: Ref.BooleanRef,
        visible: Boolean,
    ) : this(1, holder, items, lastSelected, selection, label, adapter, badge, palette, visible)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (kind) {
            0 -> { val pos = holder.bindingAdapterPosition
        SupportUtils.toggleItemVisibility(items, lastSelected, selection as Ref.ObjectRef<RecyclerView.Adapter<*>>, label, owner as Ref.ObjectRef<String?>, badge, palette, visible, pos) }
            else -> {
                val ca = owner as CatalogAdapter
                val selection = selection as Ref.ObjectRef<String?>
                val pos = holder.bindingAdapterPosition
                // A stale holder yields NO_POSITION (-1), which this check rejects before
                // indexing.
                if (pos !in items.indices) return
                val key = CatalogOrderMerger.normalizeCatalogKey(items[pos].key)
                val prevKey = selection.element
                // Tapping the selected row clears the selection, and tapping another row selects
                // it. For example, with prev "a", a tap on "b" gives "b" and both rows redraw.
                selection.element = if (prevKey == key) null else key
                ca.notifyItemChanged(pos)
                if (prevKey != null && prevKey != key) {
                    val prevPos = items.indexOfFirst { CatalogOrderMerger.normalizeCatalogKey(it.key) == prevKey }
                    if (prevPos >= 0) ca.notifyItemChanged(prevPos)
                }
                SupportUtils.updateReorderHint(items, label, true, selection, badge, palette, lastSelected, visible)
            }
        }
    }
}
