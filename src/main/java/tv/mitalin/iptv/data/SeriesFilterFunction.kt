/*
 * SeriesFilterFunction is called once per series item and pages matching items into `result`. It
 * checks the item's category and, when a query is set, its genre. It skips the first `offset`
 * matches and stops adding once `limit` is reached. Items that fail the genre test and have no
 * resolved playlist genre go into `done` instead. They are counted through `items`, and `done`
 * keeps at most 20 of them.
 */
package tv.mitalin.iptv.data

import kotlin.jvm.internal.Ref
import app.vod.MetaLookup
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.data.model.SeriesItem

internal class SeriesFilterFunction(
    private val result: ArrayList<SeriesItem>,
    private val limit: Int,
    private val catalog: AddonRepository.DiscoverCatalog,
    private val query: String?,
    private val categoryNames: Map<String, String>,
    private val exclude: Set<String>,
    private val matched: Ref.IntRef,
    private val offset: Int,
    private val items: Ref.IntRef,
    private val done: ArrayList<SeriesItem>,
    private val playlistRepository: DiscoverRepository,
    private val playlistId: Long,
    private val query2: Set<String>
) : (SeriesItem) -> Unit {
    override fun invoke(s: SeriesItem) {
        // Once the page is full, later items are ignored and no counter advances.
        if (result.size >= limit) return
        if (catalog.catalogId != "__all__" && s.categoryId != catalog.catalogId) return
        // The genre lookup runs only when a query is present; without one, every item of the
        // category counts as a match.
        val playlistGenre = if (!query.isNullOrBlank()) DiscoverCatalogLoader.resolveSeriesGenre(
            playlistRepository,
            playlistId,
            query2,
            s
        ) else null
        if (!query.isNullOrBlank()) {
            if (!MetaLookup.matchesGenre(
                    "series",
                    s.name,
                    playlistGenre,
                    categoryNames[s.categoryId],
                    query,
                    exclude
                )
            ) {
                if (playlistGenre == null) {
                    // The counter advances before the offset check, so the first `offset` such
                    // items are skipped; `done` then caps at 20.
                    val sc = items.element++
                    if (sc >= offset) {
                        if (done.size < 20) done.add(s)
                    }
                }
                return
            }
        }
        // The post-increment compares the old count; for example, with offset 2, the counts 0 and
        // 1 are skipped, and the third match, at count 2, is added.
        if (matched.element++ >= offset) result.add(s)
    }
}
