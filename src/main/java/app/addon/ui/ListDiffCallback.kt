package app.addon.ui

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.search.SearchRowsAdapter
import app.search.SearchRow
import app.vod.ContentItem
import app.vod.VodGridAdapter

/**
 * [DiffUtil.Callback] shared by several adapters. Items are the same when they
 * are equal; [kind] selects how their contents are compared.
 */
internal class ListDiffCallback(
    private val oldItems: List<*>,
    private val newItems: List<*>,
    private val adapter: RecyclerView.Adapter<*>,
    private val kind: Int,
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    /**
     * Items match only when they are equal, so contents are compared only for equal pairs.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        when (kind) {
            // Kind 1 leaves content equality to the adapter, which must be a
            // SearchRowsAdapter.
            1 -> {
                val oldRow = oldItems[oldItemPosition] as SearchRow
                val newRow = newItems[newItemPosition] as SearchRow
                (adapter as SearchRowsAdapter).sameContents(oldRow, newRow)
            }
            // Kind 3 is a row of browse cards: equal cards have equal contents.
            3 -> true
            else -> {
                // Every other kind is treated as a VodGridAdapter list, and items are compared by
                // their itemKey.
                val oldItem = oldItems[oldItemPosition] as ContentItem
                VodGridAdapter.itemKey(oldItem) == VodGridAdapter.itemKey(newItems[newItemPosition] as ContentItem)
            }
        }
}
