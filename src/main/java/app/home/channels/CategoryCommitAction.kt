/*
 * Applies a prepared category to the home screen once its rows are ready, but only when the
 * captured load token and category id still match the activity's current ones. On TV-like devices
 * it either shows the empty-category message or positions and focuses the EPG row list, updates
 * the preview and may attach the shared player to it. On other devices it hands the rows and their
 * programmes to the channel list controller. Except when focus is preserved on a non-empty TV
 * guide, it clears the pending restore state so a later commit cannot reuse it.
 */
package app.home.channels

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * preserveFocus keeps the current focus and restores only a horizontal offset instead of a saved
 * channel; shouldResetContent rewinds the EPG scroll controller, and only on a non-empty TV guide.
 */
class CategoryCommitAction(
    private val expectedToken: Int,
    private val activity: TvHomeActivity,
    private val categoryId: String,
    private val prepared: PreparedCategory,
    private val selectedCategory: Category?,
    private val preserveFocus: Boolean,
    private val shouldResetContent: Boolean,
    generation: Long,
) : Lambda<Any?>(0), () -> Any? {

    override operator fun invoke(): Any? {
        // A stale commit, from an older load or for a category no longer selected, changes nothing
        // and still returns Unit.
        if (expectedToken == activity.activeLoadToken && activity.selectedCategory?.categoryId == categoryId) {
            activity.pendingCategoryId = categoryId
            TvHomeActivity.scheduleEpgRefresh(activity)
            val um = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            // Any one of three signals counts as TV: television UI mode, the leanback feature or
            // the television feature; other devices take the channel-list path at the end.
            val isTv = (um?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            val rows = prepared.rows
            if (isTv) {
                val emptyGuide = rows.isEmpty()
                // With no rows the list goes back to the top and the empty message is shown;
                // unless focus is preserved, the category panel is reopened so another category
                // can be picked.
                if (emptyGuide) {
                    activity.textEmptyCategory.visibility = View.VISIBLE
                    activity.recyclerEpgRows.scrollToPosition(0)
                    activity.resumed = true
                    activity.playlistAdapter = null
                    if (!preserveFocus) {
                        activity.setCategoryPanelVisible(visible = true, scroll = false)
                        activity.scrollToSelectedCategory()
                    }
                    activity.pendingEpgIndex = null
                    activity.activeCategoryId = null
                    if (activity.lastCategoryId == categoryId && activity.categoryLocked) {
                        activity.loadActiveProfile(activity.activeProfile)
                    }
                } else {
                    activity.textEmptyCategory.visibility = View.GONE
                    if (shouldResetContent) {
                        activity.epgScrollController.setValue(0, "categoryCommitReset", false)
                    }
                    // Used only when the playlist adapter belongs to this category; its
                    // indexOfChannel supplies the second choice of restore index.
                    val currentRowCategory = if (preserveFocus) {
                        null
                    } else {
                        activity.playlistAdapter?.takeIf { it.categoryId == categoryId }
                    }
                    val channels = prepared.channels
                    val restoreIndex = if (preserveFocus) {
                        null
                    } else {
                        // The refresh callback's pair holds a playlist id and a stream id and
                        // applies only while this category is active; the first channel matching
                        // both gives the index, and no match (-1) becomes null.
                        activity.epgRefreshCallback?.takeIf { activity.activeCategoryId == categoryId }?.let { pending ->
                            channels.indexOfFirst {
                                it.playlistId == (pending.first as Number).toLong() &&
                                    it.streamId == (pending.second as Number).toInt()
                            }.takeIf { it >= 0 }
                        }
                    }
                    val targetIndex = if (preserveFocus) {
                        0
                    } else {
                        // Order of choice: the callback's channel, the adapter's channel index,
                        // the pending EPG index for this category, the saved row position when
                        // auto-select is pending for the last category key, otherwise 0.
                        val direct = restoreIndex ?: currentRowCategory?.indexOfChannel(channels)
                            ?: (activity.pendingEpgIndex?.takeIf {
                                activity.activeCategoryId == categoryId
                            } ?: if (
                                activity.autoSelectPending &&
                                categoryId == activity.lastCategoryKey
                            ) {
                                activity.savedRowPositions[categoryId] ?: 0
                            } else {
                                0
                            })
                        // Clamped to the channel range: with 10 channels a saved 15 becomes 9, and
                        // an empty list gives the range 0..0, so the result is 0.
                        direct.coerceIn(0, (channels.size - 1).coerceAtLeast(0))
                    }

                    // Switching to another category: drop the centre-scroll state left by the previous one
                    if (activity.committedCategoryId != null && activity.committedCategoryId != categoryId) {
                        (activity.recyclerEpgRows.layoutManager as? CentreScrollLinearLayoutManager)?.apply {
                            // The pending position is set to -1 and the translation reset before
                            // the new rows are positioned.
                            pendingPosition = -1
                            resetTranslation()
                        }
                        // Only a top target jumps to row 0 here; a non-zero target is reached
                        // through epgRowAdapter.scrollToPosition below.
                        if (preserveFocus || targetIndex == 0) {
                            (activity.recyclerEpgRows.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
                        }
                    }
                    // Set after the comparison above, so the next commit can tell whether the
                    // category changed.
                    activity.committedCategoryId = categoryId

                    if (!preserveFocus) {
                        activity.epgRowAdapter.prefetchLogos(targetIndex)
                        activity.epgRowAdapter.focusedPosition = targetIndex
                        val focusDiag1 = activity.currentFocus?.javaClass?.simpleName
                        android.util.Log.i("FocusDiag", "onCommitted: category=$categoryId focusPos=$targetIndex focus=$focusDiag1 sidebar=${activity.categoryPanelVisible}")
                        activity.epgRowAdapter.scrollToPosition(targetIndex, 0)
                        // The restore inputs read above are consumed here, so a later commit
                        // starts from scratch.
                        activity.playlistAdapter = null
                        activity.epgRefreshCallback = null
                        activity.autoSelectPending = false
                        activity.pendingEpgIndex = null
                        activity.activeCategoryId = null
                        activity.setCategoryPanelVisible(visible = false, scroll = false)
                        activity.resumed = true
                        val focusDiag2 = activity.currentFocus?.javaClass?.simpleName
                        android.util.Log.i("FocusDiag", "onCommitted after focusPosition: focus=$focusDiag2 sidebar=${activity.categoryPanelVisible}")

                        (channels.getOrNull(targetIndex) ?: channels.lastOrNull())?.let { channel ->
                            val epgDataForPreview = activity.epgRowAdapter.rows.getOrNull(targetIndex) ?: rows.getOrNull(targetIndex)
                            // now is in Unix seconds, and a segment matches when startUnix <= now
                            // < endUnix, e.g. start 1000 and end 1600 match now 1000 but not 1600.
                            val now = System.currentTimeMillis() / 1000
                            val preview = epgDataForPreview?.segments
                                ?.firstOrNull { now in it.startUnix until it.endUnix }
                                ?.programme
                            activity.updatePreview(channel, preview)

                            // Attach the shared player to the preview when it already plays this
                            // channel and is not yet shown in the preview view
                            if (PlaybackState.lastErrorCode == channel.streamId &&
                                PlaybackState.lastPositionMs == channel.playlistId &&
                                !(activity.currentChannel != null && activity.pipPlayerView.player == PlaybackState.player)
                            ) {
                                // An existing current channel is kept; only an empty selection
                                // takes this channel and category.
                                if (activity.currentChannel == null) {
                                    activity.currentChannel = channel
                                    activity.selectedCategoryId2 = categoryId
                                }
                                activity.epgRowCount = channel.streamId
                                activity.epgRowAdapter.setSelectedChannel(channel.streamId, channel.playlistId)
                                val staticPlayer = PlaybackState.player
                                if (staticPlayer != null) {
                                    if (activity.pipPlayerView.resizeMode != AspectRatioFrameLayout.RESIZE_MODE_FIT) {
                                        activity.pipPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                                    }
                                    PlaybackState.attachPlayerView(
                                        staticPlayer,
                                        activity.pipPlayerView,
                                        null,
                                        true,
                                    )
                                    // The previous cleanup runs before it is replaced by the one
                                    // attachView returns; with no player listener, cleanupCallback
                                    // becomes null.
                                    activity.cleanupCallback?.invoke()
                                    activity.cleanupCallback = PlaybackState.playerListener
                                        ?.attachView(activity.previewPlaybackStatus)
                                }
                            }
                        }
                        // A locked category reloads the active profile after every focused commit.
                        if (activity.categoryLocked) {
                            activity.loadActiveProfile(activity.activeProfile)
                        }
                    } else {
                        // With focus preserved, the offset is the saved row position clamped to
                        // the channel range when auto-select is pending for the last category key,
                        // otherwise 0.
                        val horizontalOffset = if (activity.autoSelectPending && categoryId == activity.lastCategoryKey) {
                            (activity.savedRowPositions[categoryId] ?: 0).coerceIn(0, (channels.size - 1).coerceAtLeast(0))
                        } else {
                            0
                        }
                        // An offset of 0 skips the centre scroll, but logos are still prefetched
                        // from that index.
                        if (horizontalOffset > 0) {
                            (activity.recyclerEpgRows.layoutManager as? CentreScrollLinearLayoutManager)
                                ?.scrollToCentre(horizontalOffset)
                        }
                        activity.epgRowAdapter.prefetchLogos(horizontalOffset)
                    }
                }
            } else {
                // The channel list receives the rows' channels together with a programme map built
                // from those same rows.
                val programmes = activity.buildProgrammeMap(rows)
                activity.channelListController?.updateChannels(rows.map { it.channel }, programmes)
                activity.committedCategoryId = categoryId
                activity.resumed = true
                activity.playlistAdapter = null
                activity.epgRefreshCallback = null
                activity.pendingEpgIndex = null
                activity.activeCategoryId = null
                // The active profile is reloaded only when this is the last category and it is
                // locked.
                if (activity.lastCategoryId == categoryId && activity.categoryLocked) {
                    activity.loadActiveProfile(activity.activeProfile)
                }
                // Programmes load at once only when no missing tvg ids were deferred.
                if (prepared.deferredMissingTvgIds.isEmpty()) {
                    TvHomeActivity.loadCategoryProgrammes(activity, selectedCategory, 0)
                }
            }
        }
        // The result is always Unit, whether or not the commit was applied.
        return Unit
    }
}
