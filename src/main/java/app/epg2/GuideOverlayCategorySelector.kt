/*
 * Picks and selects a category in the fullscreen guide overlay for a given channel. It looks up
 * the channel on the IO dispatcher, then polls the view model's category list up to 40 times, 40
 * ms apart. Between polls it may ask the view model to select a collapsed playlist header, and it
 * falls back to the first non-header entry when no match appears. Every step checks that position
 * still equals the overlay's viewSession and that the overlay is visible, so a closed or reopened
 * overlay stops the work.
 */
package app.epg2

import android.view.View
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay
import tv.mitalin.iptv.util.PlaybackState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class GuideOverlayCategorySelector(
    private val position: Int,
    private val overlay: FullscreenGuideOverlay,
    private val playlistId: Long,
    private val streamId: Int,
) {
    suspend operator fun invoke() {
        val channel = withContext(Dispatchers.IO) {
            overlay.viewModel.findChannel(playlistId, streamId)
        } ?: return
        // position acts as a session token; a reopened or hidden overlay makes this lookup
        // obsolete.
        if (position != overlay.viewSession || overlay.visibility != View.VISIBLE) return
        val channelCategoryId = channel.categoryId
        val groupId = PlaybackState.currentCategoryId.takeUnless { it.isNullOrBlank() }
        var target: Category? = null
        var attempts = 0
        var expanded = false

        while (attempts < 40 && target == null && position == overlay.viewSession && overlay.visibility == View.VISIBLE) {
            val list = overlay.viewModel.categoriesLive.value
            // A category matching the playback group ID wins; otherwise the category in the
            // channel's playlist with the channel's original category ID is used.
            val match = list?.firstOrNull { !it.isHeader && !groupId.isNullOrBlank() && it.categoryId == groupId }
                ?: list?.firstOrNull { it.playlistId != null && it.playlistId == channel.playlistId && it.originalCategoryId == channelCategoryId && !it.isHeader }

            if (match == null && !expanded && list?.isNotEmpty() == true) {
                val expandedCategory = groupId
                    ?.takeIf(String::isNotBlank)
                    ?.let { id -> list.firstOrNull { !it.isHeader && it.categoryId == id } }
                if (expandedCategory != null) {
                    target = expandedCategory
                    expanded = true
                } else {
                    val header = list.firstOrNull { it.isHeader && !it.isExpanded && it.playlistId == channel.playlistId }
                    if (header != null) {
                        // Only one header is ever requested, because expanded stays true and this
                        // branch is skipped on later polls.
                        overlay.viewModel.selectCategoryById(header.categoryId)
                        expanded = true
                    } else if (attempts >= 6) {
                        target = list.firstOrNull { !it.isHeader }
                    }
                }
            } else if (match == null && attempts >= 15 && list?.isNotEmpty() == true) {
                target = list.firstOrNull { !it.isHeader }
            } else {
                target = match
            }
            if (target == null) {
                // At most 40 waits of 40 ms, about 1.6 s, before giving up without selecting.
                delay(40)
                attempts++
            }
        }

        if (target != null && position == overlay.viewSession && overlay.visibility == View.VISIBLE) {
            // The pending request and keys are set before selectCategory runs; selectedChannelKey
            // takes the chosen category's ID while pendingChannelKey takes the channel's own
            // category ID.
            overlay.pendingRequest = playlistId to streamId
            overlay.selectedChannelKey = target.categoryId
            overlay.pendingChannelKey = channel.categoryId
            overlay.selectCategory(target, false)
            overlay.categoryAdapter.setSelectedCategory(target.categoryId, false)
            overlay.setRailVisibleFromFocus(false)
        }
    }
}
