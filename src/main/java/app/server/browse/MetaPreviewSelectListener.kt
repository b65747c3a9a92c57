/*
 * Dispatches a selected grid item to the browse activity, then finds it in the category grid by id
 * and type to update the selected index and header.
 */
package app.server.browse

import app.search.DispatchAction
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

internal class MetaPreviewSelectListener(
    private val activity: ServersBrowseActivity
) : (MetaPreview) -> Unit {
    override fun invoke(item: MetaPreview) {
        ServersBrowseActivity.dispatch(
            activity,
            DispatchAction(activity, 2, item)
        )
        val items = activity.categoryGridAdapter.items.map { it.preview }
        val index = items.indexOfFirst {
            it.id == item.id && it.type == item.type
        }
        if (index >= 0) {
            activity.selectedIndex = index
            val row = activity.selectedRowKey?.let { activity.rowsByKey[it] }
            // Prefers the row's total over the loaded item count, e.g. index 2 in a 120-item row
            // shows 3 / 120.
            val total = row?.totalCount ?: items.size
            activity.textCategoryGridHeader.text =
                "${activity.categoryTitle}  ·  ${index + 1} / $total"
        }
    }
}
