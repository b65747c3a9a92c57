package app.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kotlin.SupportUtils
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.addon.CatalogOrderMerger

/**
 * Clicks in the section-order list: the Shown/Hidden button toggles the row's visibility; in
 * reorder mode a click on a row picks it up for moving, or puts the picked-up row down.
 */
class CatalogItemClickListener private constructor(
    private val holder: CatalogViewHolder,
    private val items: ArrayList<CatalogItem>,
    private val resetPending: Ref.BooleanRef,
    private val adapterRef: Ref.ObjectRef<RecyclerView.Adapter<*>>?,
    private val adapter: RecyclerView.Adapter<*>?,
    private val countView: TextView,
    private val grabbedKey: Ref.ObjectRef<String?>,
    private val hintView: TextView,
    private val palette: PaletteColors,
    private val tv: Boolean,
) : View.OnClickListener {

    /** The visibility button of a row. */
    constructor(
        holder: CatalogViewHolder,
        items: ArrayList<CatalogItem>,
        resetPending: Ref.BooleanRef,
        adapterRef: Ref.ObjectRef<RecyclerView.Adapter<*>>,
        countView: TextView,
        grabbedKey: Ref.ObjectRef<String?>,
        hintView: TextView,
        palette: PaletteColors,
        tv: Boolean,
    ) : this(holder, items, resetPending, adapterRef, null, countView, grabbedKey, hintView, palette, tv)

    /** A row in reorder mode. */
    constructor(
        holder: CatalogViewHolder,
        items: ArrayList<CatalogItem>,
        grabbedKey: Ref.ObjectRef<String?>,
        adapter: RecyclerView.Adapter<*>,
        countView: TextView,
        hintView: TextView,
        palette: PaletteColors,
        resetPending: Ref.BooleanRef,
        tv: Boolean,
    ) : this(holder, items, resetPending, null, adapter, countView, grabbedKey, hintView, palette, tv)

    override fun onClick(v: View) {
        val pos = holder.bindingAdapterPosition
        if (pos !in items.indices) return
        if (adapterRef != null) {
            SupportUtils.toggleItemVisibility(items, resetPending, adapterRef, countView, grabbedKey, hintView, palette, tv, pos)
            return
        }
        // Picking a row up stores its key; clicking the picked-up row puts it down again.
        val key = CatalogOrderMerger.normalizeCatalogKey(items[pos].key)
        val previous = grabbedKey.element
        grabbedKey.element = if (previous == key) null else key
        if (previous != null) {
            val previousIndex = items.indexOfFirst { CatalogOrderMerger.normalizeCatalogKey(it.key) == previous }
            if (previousIndex >= 0) adapter?.notifyItemChanged(previousIndex)
        }
        adapter?.notifyItemChanged(pos)
        SupportUtils.updateReorderHint(items, countView, true, grabbedKey, hintView, palette, resetPending, tv)
    }
}
