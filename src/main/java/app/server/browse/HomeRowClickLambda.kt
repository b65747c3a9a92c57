/*
 * Maps a tapped home row position to an openCategory call on the browse activity, with a see-all
 * request built from the row's key, title and total count.
 */
package app.server.browse

import app.addon.ui.SeeAllCategory
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/** Opens the see-all view for the home row at the clicked index. */
internal class HomeRowClickLambda(
    private val rows: ArrayList<ServerRepository.ServerHomeRow>,
    private val activity: ServersBrowseActivity
) : (Int) -> Unit {
    override fun invoke(phoneRowIndex: Int) {
        // Out-of-range indices are ignored.
        rows.getOrNull(phoneRowIndex)?.let { row ->
            activity.openCategory(
                SeeAllCategory(
                    categoryId = row.key,
                    categoryName = row.title,
                    totalCount = row.totalCount
                )
            )
        }
    }
}
