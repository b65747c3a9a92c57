/*
 * Holds a saved resume position within a playlist's catalogue: where browsing stood and which
 * items it led to.
 */
package tv.mitalin.iptv.data

data class ResumeReference(
    val playlist: Long,
    val series: Boolean,
    val category: String?,
    val query: String = "",
    val page: Int = 1,
    val showPage: Int = 1,
    val seasonPage: Int = 1,
    val show: String?,
    val season: String?,
    val item: String,
    val savedAt: Long,
    val showItem: CatalogItem?,
    val seasonItem: CatalogItem?,
    val targetItem: CatalogItem?,
    val libraryModule: String?
)
