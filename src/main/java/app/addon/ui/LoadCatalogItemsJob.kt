package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Loads the entry of every candidate in parallel in the given scope.
 */
internal class LoadCatalogItemsJob(
    private val items: List<NextUpCandidate>,
    private val itemCallback: s1.l_2,
    private val parentalControl: ParentalControl,
    private val entries: List<*>,
    private val playbackOriginStore: PlaybackOriginStore,
    private val activity: AddonsBrowseActivity,
    private val query: String,
    private val seenIds: HashSet<String>,
    private val seenKeys: HashSet<String>
) {
    /**
     * Every candidate starts at once; awaitAll keeps the order of items and throws if any entry
     * fails.
     */
    suspend fun run(scope: CoroutineScope): List<CatalogItem> =
        O0.l_2.w0(items.map { candidate ->
            scope.async {
                // The same seenIds and seenKeys sets reach every concurrent call.
                loadContinueWatchingEntry(
                    itemCallback,
                    parentalControl,
                    candidate,
                    entries,
                    playbackOriginStore,
                    activity,
                    query,
                    seenIds,
                    seenKeys
                )
            }
        }.awaitAll())
}
