/*
 * Loads the preview rows for one browse row. When an entry is given they come from the
 * repository's catalogue; otherwise they come from the TraktListSpec items of fallbackRows,
 * through AddonsLoadBlock.
 */
package app.addon.ui

import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

internal class CatalogRowsLoader(
    private val entry: AddonRepository.CatalogueEntry?,
    private val activity: AddonsBrowseActivity,
    private val index: Int,
    private val fallbackRows: List<Any>?,
) {
    suspend fun loadRows(): List<MetaPreview> {
        val result = runCatching {
            if (entry != null) {
                activity.repository.catalogRows(entry, index)
            } else {
                val rows = fallbackRows ?: emptyList()
                // Null fallbackRows counts as empty. coroutineScope returns only after every child
                // launched in it has finished.
                coroutineScope { AddonsLoadBlock(rows.filterIsInstance<TraktListSpec>(), index, activity).load(this) }
            }
        }
        // Any failure yields an empty list.
        return result.getOrDefault(emptyList())
    }
}
