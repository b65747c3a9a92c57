package tv.mitalin.iptv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.mitalin.iptv.data.model.SeriesItem

// Loads every series item concurrently and merges the results into one list.
suspend fun loadSeriesItems(
    scope: CoroutineScope,
    items: java.util.ArrayList<SeriesItem>,
    playlistId: String,
    db: ItemCacheRepository,
    client: XtreamClient,
    now: Long,
) = items.map { item ->
    scope.async { loadSeriesEntries(playlistId, item, db, client, now) }
}.awaitAll().flatten()
