package app.epg2

import androidx.lifecycle.Observer
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.model.Category

internal class GroupsObserver(
    private val host: EpgGuideDialog,
    private val playlistId: Long,
    private val groupIndex: Int,
) : Observer<List<Category>> {

    override fun onChanged(groups: List<Category>) {
        val list = groups
        host.groupAdapter.submitCategories(list)
        // The first list holding a real group marks ready, so this setup runs once: the history
        // opens at the group of the channel it was opened for.
        if (!host.ready && list.any { !it.isHeader }) {
            host.ready = true
            host.scope.launch {
                CategorySelector(host, playlistId, groupIndex, list).select()
            }
            return
        }
        if (list.isEmpty()) {
            host.messageView.setText("No channel groups available for this profile.")
            return
        }
        if (!host.ready) {
            host.groupList.post { host.showGroups() }
        }
    }
}
