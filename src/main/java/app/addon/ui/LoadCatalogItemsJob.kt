/*
 * Runs a ContinueWatchingLoader for every NextUpCandidate at the same time in the caller's scope.
 * All loaders share the same semaphore, parental control, origin store, query and the two seen
 * sets. Results come back in candidate order, and null results are dropped.
 */
package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Loads the entry of every candidate in parallel in the given scope.
 */
internal class LoadCatalogItemsJob(
    private val items: List<NextUpCandidate>,
    private val itemCallback: Semaphore,
    private val parentalControl: ParentalControl,
    private val entries: List<String>,
    private val playbackOriginStore: PlaybackOriginStore,
    private val activity: AddonsBrowseActivity,
    private val query: String,
    private val seenIds: HashSet<String>,
    private val seenKeys: HashSet<String>
) {
    /**
     * awaitAll fails as soon as any load throws. Otherwise, three candidates with one null result
     * give two episodes.
     */
    suspend fun run(scope: CoroutineScope): List<NextUpEpisode> =
        items.map { candidate ->
            scope.async {
                ContinueWatchingLoader(
                    itemCallback,
                    playbackOriginStore,
                    candidate,
                    entries,
                    parentalControl,
                    activity,
                    query,
                    seenIds,
                    seenKeys
                ).load()
            }
        }.awaitAll().filterNotNull()
}
