/*
 * Rebuilds the channel picker's shared state from cached playlist data, either for one playlist or
 * merged across all loaded playlists, then refreshes the list and scrolls it to the top. Results
 * are written into Ref holders shared with the caller, and the refresh callback runs only after
 * every holder is updated. The refresh callback must be assigned before this job runs.
 */
package app.settings

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

/** Loads channel catalogs for the selected playlist or all playlists. */
internal class PlaylistEpgImportJob(
    private val playlistId: Long?,
    private val playlistsState: Ref.ObjectRef<List<PlaylistEntity>>,
    private val channelsState: Ref.ObjectRef<List<Channel>>,
    private val statusState: Ref.ObjectRef<List<Category>>,
    private val progressState: Ref.ObjectRef<Map<String, String>>,
    private val errorState: Ref.ObjectRef<Map<String?, List<Channel>>>,
    private val resultState: Ref.ObjectRef<Map<Pair<Long, Int>, String>>,
    private val refreshAction: Ref.ObjectRef<(() -> Unit)?>,
    private val recyclerView: RecyclerView,
    private val titleMap: HashMap<Any?, Any?>,
    private val context: Context,
    private val requestGeneration: Long,
    private val sourceName: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (playlistId != null) {
            // An id that matches no loaded playlist ends the job silently, leaving the state and
            // the list untouched.
            val playlist = playlistsState.element.find { it.id == playlistId } ?: return
            val result = ChannelDialogs.loadPlaylistCached(
                titleMap, context, requestGeneration, sourceName, playlist
            )
            @Suppress("UNCHECKED_CAST")
            channelsState.element = result.channels as List<Channel>
            @Suppress("UNCHECKED_CAST")
            statusState.element = result.orderedCats as List<Category>
            @Suppress("UNCHECKED_CAST")
            progressState.element = result.catNameById as Map<String, String>
            @Suppress("UNCHECKED_CAST")
            errorState.element = result.channelsByGroup as Map<String?, List<Channel>>
            // Name overrides are rekeyed by playlist id and group id, e.g. group 3 in playlist 7
            // becomes (7, 3), so overrides from different playlists never share a key.
            resultState.element = (result.nameOverrides as Map<Int, String>).entries
                .associate { (groupId, title) -> (playlist.id to groupId) to title }
        } else {
            val entries = ArrayList<Channel>()
            val overrides = HashMap<Pair<Long, Int>, String>()
            for (p in playlistsState.element) {
                val result = ChannelDialogs.loadPlaylistCached(
                    titleMap, context, requestGeneration, sourceName, p
                )
                // Only Channel instances are kept from each result, appended in playlist order.
                entries.addAll(result.channels.filterIsInstance<Channel>())
                for ((groupId, title) in result.nameOverrides as Map<Int, String>) {
                    overrides[p.id to groupId] = title
                }
            }
            channelsState.element = entries
            // In the merged case the category list, name map and grouping map are cleared rather
            // than combined across playlists.
            statusState.element = emptyList()
            progressState.element = emptyMap()
            errorState.element = emptyMap()
            resultState.element = overrides
        }
        val refresh = refreshAction.element
            ?: throw UninitializedPropertyAccessException("lateinit property refreshList has not been initialized")
        refresh()
        // Runs after the refresh so the rebuilt list starts from its first row.
        recyclerView.scrollToPosition(0)
    }
}
