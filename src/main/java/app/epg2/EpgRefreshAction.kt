/*
 * Applies a finished category load to the fullscreen guide overlay. An empty result shows the
 * empty text and, if the overlay is visible, moves focus to the category rail. Otherwise the
 * scroll is reset when the category key changed. Then either a pending channel focus request is
 * served, which may switch to that channel's own category, or a saved row position is restored.
 */
package app.epg2

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.util.PlaybackState

class EpgRefreshAction(
    private val generation: Int,
    private val overlay: FullscreenGuideOverlay,
    private val data: PreparedCategory,
    private val categoryKey: String?,
    private val restoreSelection: Boolean,
) : () -> Unit {

    override fun invoke() {
        // Results of an outdated load are ignored
        if (generation == overlay.loadGeneration) {
            if (data.channels.isEmpty()) {
                overlay.textEmpty.visibility = View.VISIBLE
                overlay.recyclerEpgRows.scrollToPosition(0)
                if (overlay.visibility == View.VISIBLE) {
                    // With no rows to show, focus goes back to the category rail, and the task is
                    // posted to run on a later turn of the UI thread.
                    overlay.setRailVisibleFromFocus(true)
                    overlay.recyclerCategories.post(FullscreenGuideTask(6, overlay))
                }
                return
            }

            overlay.textEmpty.visibility = View.GONE
            val previousKey = overlay.pendingCategoryKey
            // Only a change of category key clears the centring manager's pending position and
            // translation and scrolls to the top. A reload of the same key keeps the current
            // scroll.
            if (previousKey != null && previousKey != categoryKey) {
                val centreManager = overlay.recyclerEpgRows.layoutManager as? CentreScrollLinearLayoutManager
                if (centreManager != null) {
                    centreManager.pendingPosition = -1
                    centreManager.resetTranslation()
                }

                val linearManager = overlay.recyclerEpgRows.layoutManager as? LinearLayoutManager
                linearManager?.scrollToPositionWithOffset(0, 0)
            }

            overlay.pendingCategoryKey = categoryKey
            // The request is a pair whose first value is the playlist id. It applies only when
            // selectedChannelKey matches this category key; otherwise it is ignored here but left
            // stored on the overlay.
            var request = overlay.pendingRequest as Pair<Long, Int>?
            if (request == null || overlay.selectedChannelKey != categoryKey) {
                request = null
            }

            if (request != null) {
                val channelKey = overlay.pendingChannelKey
                overlay.pendingRequest = null
                overlay.selectedChannelKey = null
                overlay.pendingChannelKey = null
                val adapter = overlay.epgRowAdapter
                val playlistId = request.first
                if (!adapter.focusChannel(request.second, playlistId)) {
                    // The channel is not in this category; look up the category it belongs to
                    val category: Category? = if (channelKey != null && !channelKey.isBlank()) {
                        overlay.viewModel.categoriesLiveData.value?.firstOrNull {
                            !it.isHeader && it.playlistId == playlistId && it.originalCategoryId == channelKey
                        }
                    } else {
                        null
                    }

                    // When the channel belongs to another category, the request is stored again
                    // with that category as its target, and that category is selected. A later
                    // refresh whose key matches then serves it.
                    if (category != null && category.categoryId != categoryKey) {
                        overlay.pendingRequest = request
                        overlay.selectedChannelKey = category.categoryId
                        PlaybackState.currentUserAgent = category.categoryId
                        PlaybackState.currentReferer = category.categoryName.trim()
                        overlay.categoryAdapter.setSelectedCategory(category.categoryId, false)
                        overlay.selectCategory(category, false)
                    } else {
                        val rowAdapter = overlay.epgRowAdapter
                        val offset = overlay.pendingStartOffset ?: 0
                        val lastIndex = data.rows.lastIndex
                        // Clamps the saved offset to the last row: an offset of 12 with 10 rows
                        // scrolls to row 9.
                        rowAdapter.scrollToPosition(if (offset > lastIndex) lastIndex else offset, 0)
                        overlay.pendingStartOffset = null
                    }
                } else {
                    overlay.pendingStartOffset = null
                }
            } else if (restoreSelection) {
                var rowIndex = overlay.selectedRowIndex
                // A saved row index is used only for the category it was saved with, and it is
                // cleared once used. In every other case the list scrolls to row 0.
                if (rowIndex == null || overlay.selectedCategoryId != categoryKey) {
                    rowIndex = null
                }

                if (rowIndex != null) {
                    overlay.selectedRowIndex = null
                    overlay.selectedCategoryId = null
                }

                overlay.epgRowAdapter.scrollToPosition(rowIndex ?: 0, 0)
            }
        }
    }
}
