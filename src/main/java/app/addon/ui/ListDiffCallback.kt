package app.addon.ui

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.search.SearchResultsAdapter2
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
            // Kind 0 expects AddonRow lists; any other element type throws ClassCastException.
            // Rows of different subclasses always compare as changed.
            0 -> {
                val oldRow = oldItems[oldItemPosition] as AddonRow
                val newRow = newItems[newItemPosition] as AddonRow
                when {
                    oldRow is AddonMetaRow && newRow is AddonMetaRow ->
                        oldRow.meta.type == newRow.meta.type &&
                            oldRow.meta.id == newRow.meta.id &&
                            oldRow.subtitle == newRow.subtitle
                    oldRow is AddonLibraryRow && newRow is AddonLibraryRow ->
                        oldRow.entity.contentId == newRow.entity.contentId
                    // The version is compared so that bumping it forces a rebind even when the
                    // title and count are unchanged.
                    oldRow is AddonSectionRow && newRow is AddonSectionRow ->
                        oldRow.title == newRow.title &&
                            oldRow.itemCount == newRow.itemCount &&
                            oldRow.version == newRow.version
                    oldRow is AddonEpisodeRow && newRow is AddonEpisodeRow ->
                        oldRow.meta.id == newRow.meta.id && oldRow.video.id == newRow.video.id
                    oldRow is AddonMessageRow && newRow is AddonMessageRow ->
                        oldRow.message == newRow.message
                    else -> false
                }
            }
            // Kind 1 leaves content equality to the adapter, which must be a
            // SearchResultsAdapter2.
            1 -> {
                val oldRow = oldItems[oldItemPosition] as SearchRow
                val newRow = newItems[newItemPosition] as SearchRow
                (adapter as SearchResultsAdapter2).sameContents(oldRow, newRow)
            }
            else -> {
                // Every other kind is treated as a VodGridAdapter list, and items are compared by
                // their contentKey.
                val oldItem = oldItems[oldItemPosition] as ContentItem
                val vodAdapter = adapter as VodGridAdapter
                vodAdapter.contentKey(oldItem) == vodAdapter.contentKey(newItems[newItemPosition] as ContentItem)
            }
        }
}
