/*
 * Filters playlists by a case-insensitive name match and skips entries whose streamId is in the
 * hidden set stored in shared preferences. Matching stops after the first 500 hits.
 */
package app.search

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.CachedIds
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.ui.search.SearchActivity
import kotlin.coroutines.coroutineContext

class SearchQueryCoroutine(
    private val activity: SearchActivity,
    private val query: String,
    private val playlists: List<Playlist>,
) : suspend (CoroutineScope) -> List<Playlist> {

    override suspend fun invoke(scope: CoroutineScope): List<Playlist> {
        // The set returned by getStringSet must not be modified, so it is only read here or copied
        // into a new HashSet.
        val hidden = activity.getSharedPreferences(
            "channel_state_prefs", Context.MODE_PRIVATE)
            .getStringSet("hidden_stream_ids", emptySet()) ?: emptySet()
        // Reuse the cached lookup set while the stored set instance is unchanged.
        val hiddenSet = ChannelStateStore.cachedHiddenIds?.takeIf { it.raw === hidden }?.value
            ?: hidden.toHashSet().also { ChannelStateStore.cachedHiddenIds = CachedIds(hidden, it) }
        val lowerQuery = query.lowercase()
        // The context is captured here because the filter lambda is not a suspend function;
        // ensureActive throws CancellationException once the search coroutine is cancelled.
        val context = coroutineContext
        // The sequence is lazy, so take(500) stops scanning as soon as 500 entries match.
        return playlists.asSequence()
            .filterIndexed { _, playlist ->
                context.ensureActive()
                // An empty query matches every entry that is not hidden, because contains("") is
                // true.
                playlist.streamId !in hiddenSet && playlist.name.lowercase().contains(lowerQuery)
            }
            .take(500)
            .toList()
    }
}
