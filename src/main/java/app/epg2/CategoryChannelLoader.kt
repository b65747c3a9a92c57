/*
 * Loads one guide category's channels into the guide panel and decides where the list should rest.
 * A filter check runs first, then the channels are fetched and handed to
 * ProcessChannelsContinuation on the IO dispatcher. The result is applied only if this load is
 * still current and the dialog is open.
 */
package app.epg2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Category

class CategoryChannelLoader(
    private val panel: EpgGuideDialog,
    private val category: Category,
    private val groupPosition: Int,
    private val pendingSelection: Pair<Long, Int>?,
) {
    suspend fun load() {
                if (!panel.channelFilter.isAllowed(category.originalCategoryId)) {
                    panel.setMessage("This group is PIN protected. Select it to unlock.")
                    panel.showGroups()
                    return
                }

                val loaded = withContext(Dispatchers.IO) {
                    panel.viewModel.loadCategoryChannels(category, restoreAvailabilityState = true)
                }

                withContext(Dispatchers.IO) { ProcessChannelsContinuation(panel, loaded, null).invokeSuspend(Unit) }
                // A newer load changes categoryLoadId, so a result whose groupPosition no longer
                // matches is stale and is dropped. A result that arrives after the dialog has
                // closed is dropped as well.
                if (groupPosition != panel.categoryLoadId || !panel.dialog.isShowing) return

                panel.channels = loaded
                panel.categoryLoaded = true
                panel.updateHeaderTitle(category, loaded.firstOrNull()?.sourceLabel)
                panel.channelAdapter.submitList(loaded.map { GuideListItem(it.name) })

                if (loaded.isEmpty()) {
                    panel.setMessage("No available channels in ${category.categoryName}.")
                    panel.showGroups()
                    return
                }

                // Example: pending (3, 42) matching the channel at index 5 gives 5. No match, or
                // no pending selection, gives 0.
                val selectionIndex = pendingSelection
                    ?.let { (playlistId, streamId) ->
                        loaded.indexOfFirst { it.playlistId == playlistId && it.streamId == streamId }
                            .takeIf { it >= 0 }
                    }
                    ?: 0
                // The second argument tells selectChannel whether a saved selection was requested,
                // even if it fell back to 0.
                panel.selectChannel(selectionIndex, pendingSelection != null)
                panel.refreshChannelProgrammes(groupPosition)

                // A pending reload switches the panel to channel mode at the selection. Group mode
                // resets the list to the top, and any other mode centres the selection.
                if (panel.needsReload) {
                    panel.setMode(GuideMode.CHANNELS)
                    panel.channelAdapter.selectPosition(selectionIndex)
                } else if (panel.mode == GuideMode.GROUPS) {
                    panel.channelList.scrollToPosition(0)
                } else {
                    panel.scrollToCentre(panel.channelList, selectionIndex)
                }
    }
}
