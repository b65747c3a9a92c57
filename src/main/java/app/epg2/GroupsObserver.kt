package app.epg2

import androidx.lifecycle.Observer
import app.kotlin.SupportUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Category

internal class GroupsObserver(
    private val host: EpgGuideDialog,
    private val playlistId: Long,
    private val groupIndex: Int,
) : Observer<List<Category>> {

    override fun onChanged(groups: List<Category>) {
        val list = groups
        host.groupAdapter.submitList(list)
        val playlistHeader = list.firstOrNull { it.isHeader && it.playlistId == playlistId }
        // While not ready, a collapsed header for this playlist blocks setup until the list is
        // emitted again expanded.
        if (!host.ready && playlistHeader != null && !playlistHeader.isExpanded) {
            // Expand the playlist's header once before showing its groups
            if (!host.dirty) {
                // The dirty flag stops a repeat emission from toggling the header closed again.
                host.dirty = true
                host.viewModel.toggleExpanded(playlistHeader.categoryId)
            }
            return
        }
        // The first list holding a real group marks ready, so this setup runs once.
        if (!host.ready && list.any { !it.isHeader }) {
            host.ready = true
            host.scope.launch {
                val host1 = host
                val playlistId1 = playlistId
                val groupIndex1 = groupIndex
                val list1 = list
                val playlistIds = withContext(Dispatchers.IO) {
                    (host1.database.playlistDao().getActivePlaylists())
                        .filter { SupportUtils.isVodEnabled(host1, it.id) }
                        .map { it.id }
                }
                val current = playlistIds.indexOf(host1.viewModel.selectedPlaylistId)
                // Prefer the view model's selected playlist, then this observer's playlist; the
                // index is -1 if neither passes the filter.
                host1.activePlaylistIndex = if (current >= 0) current else playlistIds.indexOf(playlistId1)
                host1.activeGroups = list1.mapNotNull { it.categoryId.takeIf { id -> id >= 0 && !it.isHeader } }
                host.mode = EpgGuideDialog.Mode.GROUPS
                host.activeList = host.groupList
                host.groupAdapter.setFocusedIndex(groupIndex1)
                // The key packs playlist index and group id: index 2 with group 37 gives
                // 2_000_037.
                val initialKey = host.activePlaylistIndex * 1_000_000L +
                    (host.activeGroups.getOrNull(host.groupAdapter.focusedIndex) ?: host.activeGroups.firstOrNull() ?: 0L)
                host.configuredKey = initialKey
                host.maybeRefreshPlaylist(initialKey)
                if (!SupportUtils.isTvDevice(host)) {
                    host.focusActiveItem()
                }
            }
            return
        }
        if (list.isEmpty()) {
            host.messageView.setText("No channel groups available for this profile.")
            return
        }
        if (!host.ready) {
            host.mode = EpgGuideDialog.Mode.GROUPS
            host.activeList = host.groupList
            host.groupList.post { host.focusActiveItem() }
        }
    }
}
