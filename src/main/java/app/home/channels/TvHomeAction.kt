/*
 * Turns one home-screen request into a zero-argument lambda that picks a branch by numeric id and
 * acts on the bound TvHomeActivity. Branches read and change shared playback state through
 * PlaybackState and activity fields such as currentChannel, pendingRefresh and
 * channelListController. Some branches are checks, some build helper objects, and the rest restart
 * or stop preview playback, switch profiles, open other screens, refresh fonts or move focus.
 * Several branches depend on flags that other branches set, so the order in which the caller runs
 * them changes the results.
 */
package app.home.channels

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.RecyclerView
import app.cast.CastDiscoveryManager
import app.player.PictureInPictureController
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.RemoteKeyMapper
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * Each instance is bound to one activity and one id. The caller must cast the result, which
 * depends on the id: Boolean for 0, 1, 3 and 4; Int for 9; a new object for 2, 6, 7, 20 and 22;
 * the current focus, possibly null, for 23; and Unit for every other id.
 */
class TvHomeAction2(val activity: TvHomeActivity, val actionId: Int) :
    Lambda<Any?>(0), () -> Any? {
    /** Runs the home screen action selected by [actionId]. */
    override fun invoke(): Any? {
        when (actionId) {
            0 -> {
                // Restarts the preview stream only while it still belongs to the current channel.
                val previousPlayer = PlaybackState.player
                val previousCategoryId = activity.playbackCategoryId
                val previousChannel = activity.currentChannel
                // Without a player, a playback category id and a current channel there is nothing
                // to restart, so the branch returns false.
                if (previousPlayer == null || previousCategoryId == null || previousChannel == null) {
                    return false
                }
                // The stored playlist id is read from lastPositionMs and the stored stream id from
                // lastErrorCode. Both are compared with the current channel's ids below.
                val previousPlaylistId = PlaybackState.lastPositionMs
                val previousStreamId = PlaybackState.lastErrorCode
                val previousErrorHandler = PlaybackState.playerListener
                if (previousErrorHandler == null) {
                    return false
                }
                val previousUserTuneToken = previousErrorHandler.userTuneCount
                // A session matches only if the stored playlist id is non-zero, the stored stream
                // id is non-negative, and both equal the channel's ids. For example, a stored
                // playlist id of 0 ends the branch with false.
                val hasMatchingPlaybackSession = previousPlaylistId != 0L &&
                        previousStreamId >= 0 &&
                        previousChannel.playlistId == previousPlaylistId &&
                        previousChannel.streamId == previousStreamId
                if (!hasMatchingPlaybackSession) {
                    return false
                }
                val previousUrl = PlaybackState.streamUrl
                val canRecover =
                    previousErrorHandler.canRecoverUrl(previousCategoryId, previousUrl)
                // When the listener cannot recover and a non-blank URL is stored, that URL is
                // replayed in place. The old item is stopped before the new one is set, prepared
                // and marked to play when ready.
                if (!canRecover && previousUrl != null && !previousUrl.isBlank()) {
                    previousPlayer.stop()
                    previousPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(previousUrl)))
                    previousPlayer.prepare()
                    previousPlayer.setPlayWhenReady(true)
                } else {
                    // Otherwise a coroutine on the lifecycle scope takes over. It gets the
                    // channel's own stream URL together with the captured ids, listener, tune
                    // count and player.
                    activity.lifecycleScope.launch(
                        block = ChannelPlaybackCoroutine(
                            previousChannel.streamUrl, activity, previousChannel,
                            previousStreamId, previousPlaylistId, previousErrorHandler,
                            previousUserTuneToken, previousPlayer
                        )
                    )
                }
                // True is returned on both paths, even though the coroutine path finishes later.
                return true
            }

            1 -> {
                // Returns true only when a non-blank playback category id is set.
                if (activity.playbackCategoryId.isNullOrBlank()) {
                    return false
                }
                return true
            }

            2 -> {
                return ChannelNameStore(activity)
            }

            3 -> {
                // Auto-rotate defaults to on when never set.
                return activity.getSharedPreferences(
                    "iptv_player_prefs",
                    Context.MODE_PRIVATE
                ).getBoolean("mobile_auto_rotate_preview", true)
            }

            4 -> {
                val channelListController = activity.channelListController
                // The branch passes only while the channel list is showing, a player exists, and
                // isStarted, pendingResume and pendingRefresh are all unset. Actions 14 and 15 set
                // pendingRefresh, so this branch returns false after them.
                if (channelListController != null && channelListController.isShowing() &&
                    PlaybackState.player != null &&
                    !activity.isStarted && !activity.pendingResume && !activity.pendingRefresh
                ) {
                    val channelListController2 = activity.channelListController
                    // The list's preview channel is preferred over the current channel. No
                    // channel, or an active cast session, gives false.
                    val channel = channelListController2?.previewChannel
                        ?: activity.currentChannel
                    if (channel == null ||
                        CastDiscoveryManager.getInstance(activity).hasActiveSession
                    ) {
                        return false
                    }
                    return true
                }
                return false
            }

            5 -> {
                // Plays the list's preview channel, or else the current channel. With no list
                // controller only the current channel is tried, and if neither exists nothing is
                // played.
                val channelListController4 = activity.channelListController
                if (channelListController4 != null) {
                    val channel = channelListController4.previewChannel ?: activity.currentChannel
                    if (channel != null) {
                        activity.playChannel(channel, null, false)
                    }
                    return Unit
                }
                val channel2 = activity.currentChannel
                if (channel2 != null) {
                    activity.playChannel(channel2, null, false)
                }
                return Unit
            }

            6 -> {
                val recycledViewPool = RecyclerView.RecycledViewPool()
                // View type 0 keeps 96 recycled views when the number is at least 256 and 64
                // otherwise. For example, 512 gives 96 and 192 gives 64.
                recycledViewPool.setMaxRecycledViews(0, if (((activity.epgLoader.value as Number).toInt()) >= 256) 96 else 64)
                return recycledViewPool
            }

            7 -> {
                // Builds a 1x1 view that can take focus in both key and touch mode while using
                // almost no space.
                val view = View(activity)
                view.setFocusable(true)
                view.setFocusableInTouchMode(true)
                view.setLayoutParams(ViewGroup.LayoutParams(1, 1))
                return view
            }

            8 -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return Unit
                }
                // Nothing happens once the activity is finishing or destroyed, or when none of the
                // TV checks below passes.
                val uiModeManager =
                    (activity.getSystemService("uimode") as? UiModeManager)
                // Any one of the three checks marks the
                // device as a TV.
                val isTelevision =
                    uiModeManager?.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION || activity.getPackageManager()
                        .hasSystemFeature("android.software.leanback") ||
                            activity.getPackageManager()
                                .hasSystemFeature("android.hardware.type.television")
                if (!isTelevision) {
                    return Unit
                }
                // The runnable is posted only when pendingResume or isStarted is set, or when the
                // lifecycle is below RESUMED. channelLaunchPending is cleared first, and the
                // runnable runs later from the EPG list's message queue.
                if (activity.pendingResume || activity.isStarted ||
                    !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                ) {
                    activity.channelLaunchPending = false
                    activity.recyclerEpgRows.post(HomeActionRunnable(activity, 17))
                }
                return Unit
            }

            9 -> {
                // Returns the memory class from ActivityManager. It returns 0 when the service is
                // missing or any exception is thrown.
                return runCatching {
                    val systemService = activity.getSystemService("activity")
                    val activityManager = systemService as? ActivityManager
                    activityManager?.memoryClass ?: 0
                }.getOrDefault(0)
            }

            10 -> {
                // The coroutine runs on the lifecycle scope, so it is cancelled when the activity
                // is destroyed.
                activity.lifecycleScope.launch(block = ConfirmAction(activity))
                return Unit
            }

            11 -> {
                // A missing profile name falls back to Default. The launch state and playlist
                // adapter are rebuilt for that profile, and the channel, category, preview and
                // selection are cleared before recreate() rebuilds the activity.
                val profileName = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                    .getString("active_profile", "Default") ?: "Default"
                activity.activeProfileName = profileName
                val inputContentInfoHolder = (LaunchStateStore(activity, profileName))
                activity.launchState = (inputContentInfoHolder)
                activity.playlistAdapter = (inputContentInfoHolder.createAdapter())
                activity.currentChannel = null
                activity.selectedCategoryId2 = null
                activity.channelListController?.resetPreview()
                activity.viewModel.setSelection(null)
                activity.recreate()
                return Unit
            }

            12 -> {
                // Unlike action 17, the status line is left visible with a fixed message after the
                // player is released.
                PlaybackState.release(false)
                activity.previewPlaybackStatus.setText("Playback stopped: profile restrictions changed.")
                activity.previewPlaybackStatus.setVisibility(View.VISIBLE)
                activity.viewModel.setSelection(null)
                return Unit
            }

            13 -> {
                val channelListController = activity.channelListController
                if (channelListController != null) {
                    channelListController.resetToGroups()
                }
                return Unit
            }

            14 -> {
                // pendingRefresh is set before the guide opens, which makes action 4 return false
                // until the flag is cleared.
                activity.pendingRefresh = true
                activity.startActivity(
                    Intent(
                        activity,
                        EpgGuideActivity::class.java
                    )
                )
                return Unit
            }

            15 -> {
                // pendingRefresh is set here as in action 14, and the search screen is started
                // through the registered launcher.
                activity.pendingRefresh = true
                activity.searchLauncher.launch(
                    SearchActivity.newIntent(activity)
                )
                return Unit
            }

            16 -> {
                // Starts the same coroutine as action 10.
                activity.lifecycleScope.launch(block = ConfirmAction(activity))
                return Unit
            }

            17 -> {
                // Cancels any pending job, then releases the player with the same argument as
                // action 12. The current channel is forgotten and the status line is hidden.
                activity.pendingJob?.cancel(null)
                PlaybackState.release(false)
                activity.currentChannel = null
                activity.previewPlaybackStatus.setVisibility(View.GONE)
                return Unit
            }

            18 -> {
                activity.refreshOnResume()
                return Unit
            }

            19 -> {
                activity.finish()
                return Unit
            }

            20 -> {
                // The player is passed as a lambda, so the controller reads PlaybackState.player
                // each time it calls it instead of holding the current player.
                return PictureInPictureController(activity, { PlaybackState.player }, null, null)
            }

            21 -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return Unit
                }
                // The Boolean from updatePreviewTypography decides further down whether the time
                // header is rebuilt.
                val pictureInPictureHelpers = activity.updatePreviewTypography()
                val epgChannelRowAdapter = activity.epgRowAdapter
                epgChannelRowAdapter.reloadPreferences()
                val isEmpty = epgChannelRowAdapter.rows.isEmpty()
                // Non-empty lists get one ranged change that carries the payload_channel_logo
                // payload. An empty list is skipped.
                if (!isEmpty) {
                    epgChannelRowAdapter.notifyItemRangeChanged(
                        0,
                        epgChannelRowAdapter.rows.size,
                        "payload_channel_logo"
                    )
                }
                if (activity.channelListController != null) {
                    val channelsAdapter = activity.channelListController?.channelsAdapter
                    channelsAdapter?.notifyDataSetChanged()
                }
                activity.categoryAdapter.refreshFontSettings()
                if (pictureInPictureHelpers) {
                    activity.buildTimeHeader()
                }
                activity.updateCategoryHighlight()
                val categorySnapshot = activity.viewModel.categorySnapshot()
                // Uses the view model's snapshot when it is non-empty, then the categories
                // LiveData value, then an empty list.
                val categories: List<Category> = if (categorySnapshot.isEmpty()) {
                    val categories2 = activity.viewModel.categories.value
                    categories2 ?: emptyList()
                } else {
                    categorySnapshot
                }
                val selectedCategory = activity.selectedCategory
                // The previous selection is kept only if a non-header entry with the same id still
                // exists. Otherwise the first non-header category not locked by parental prefs is
                // taken from the LiveData list, not from the snapshot.
                val matchingSelection = if (selectedCategory != null && !selectedCategory.isHeader) {
                    categories.find { category ->
                        category.categoryId == selectedCategory.categoryId && !category.isHeader
                    }
                } else null
                val resolvedSelection = matchingSelection ?: activity.viewModel.categories.value?.find { category ->
                    !category.isHeader && !activity.parentalPrefs.isCategoryLocked(category.categoryId)
                }
                // categoryChanged is true when the pick differs from savedCategoryId and is passed
                // as both the second and fourth arguments. With no pick, nothing is selected.
                resolvedSelection?.let { selection ->
                    val categoryChanged = activity.savedCategoryId != selection.categoryId

                    activity.selectCategory(selection, categoryChanged, true, categoryChanged)
                }
                return Unit
            }

            22 -> {
                return RemoteKeyMapper(activity)
            }

            23 -> {
                return activity.currentFocus
            }

            24 -> {
                val epgChannelRowAdapter2 = activity.epgRowAdapter
                // Scrolls to focusedPosition clamped to 0..size-1; for example, position 12 with 5
                // rows scrolls to 4, and -1 scrolls to 0. An empty list is skipped because
                // coerceIn rejects the range 0..-1.
                if (epgChannelRowAdapter2.rows.size > 0) {
                    epgChannelRowAdapter2.scrollToPosition(
                        epgChannelRowAdapter2.focusedPosition.coerceIn(
                            0,
                            epgChannelRowAdapter2.rows.size - 1
                        ), 0
                    )
                }
                return Unit
            }

            25 -> {
                activity.restoreFocus()
                return Unit
            }

            26 -> {
                val updateBanner = activity.categoryRowHelper

                // Does nothing when no category row helper exists.
                if (updateBanner != null) {
                    updateBanner.requestInitialFocus("categories")
                }
                return Unit
            }

            27 -> {
                val currentFocus = activity.currentFocus
                // Focus moves to the EPG left entry only when something has focus and
                // returnToCategoriesOnEpgLeft returns true for it and the EPG list.
                if (currentFocus != null && activity.returnToCategoriesOnEpgLeft(
                        currentFocus,
                        activity.recyclerEpgRows
                    )
                ) {
                    activity.epgLeftFocusEntry.requestFocus()
                }
                return Unit
            }

            28 -> {
                activity.focusRecentRow()
                return Unit
            }

            else -> {
                // Any other id, including a negative one, focuses the same EPG left entry that
                // action 27 uses.
                activity.epgLeftFocusEntry.requestFocus()
                return Unit
            }
        }
    }
}
