/*
 * Routes one incoming value to a screen according to `kind`. String action names go to one handler
 * per screen (TV home, add-on player, guide overlay, full player). Raw key events go to the
 * activity's `dispatchKeyEvent`. Other kinds drive a playlist dialog, the sports hub or an error
 * callback. Every action handler returns true when it consumed the action and false when the
 * caller should treat it as unhandled. The TV home handler also reaches the global
 * `PlaybackState.player` directly rather than going through the activity.
 */
package app.home.channels

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.kotlin.SyncCoordinator
import app.player.UiActionRunnable
import app.settings.PlaylistSetupDialog
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * Forwards remote-control actions, key events and callbacks to the bound [receiver];
 * [kind] selects which screen and handler are used.
 */
class RemoteKeyHandler(
    private val receiver: Any,
    private val kind: Int,
) : (Any?) -> Any? {
    /**
     * Every cast is unchecked, so a receiver or value of the wrong type for `kind` throws
     * `ClassCastException`. The result type varies by branch: Boolean for actions and key events,
     * whatever `formatStartTime` returns for kind 9, and Unit elsewhere.
     */
    override fun invoke(value: Any?): Any? =
        when (kind) {
            // Even kinds 0, 2, 4 and 6 take action strings, and odd kinds 1, 3, 5 and 7 take
            // `KeyEvent`s. Kinds 4 and 6 both target `PlayerActivity`: 4 acts on the guide
            // overlay, 6 on the player itself.
            0 -> handleTvKey(receiver as TvHomeActivity, value as String)
            1 -> (receiver as TvHomeActivity).dispatchKeyEvent(value as KeyEvent)
            2 -> handleAddonKey(receiver as AddonPlayerActivity, value as String)
            3 -> (receiver as AddonPlayerActivity).dispatchKeyEvent(value as KeyEvent)
            4 -> handleOverlayKey(receiver as PlayerActivity, value as String)
            5 -> (receiver as PlayerActivity).dispatchKeyEvent(value as KeyEvent)
            6 -> handlePlayerKey(receiver as PlayerActivity, value as String)
            7 -> (receiver as PlayerActivity).dispatchKeyEvent(value as KeyEvent)
            // The trailing Unit makes this branch return Unit regardless of what `onUriSelected`
            // returns.
            8 -> { (receiver as PlaylistSetupDialog).onUriSelected(value as Uri); Unit }
            9 -> (receiver as SportsHubActivity).formatStartTime(value as SportsEvent)
            10 -> { (receiver as SportsHubActivity).refreshEvent(value as SportsEvent); Unit }
            else -> { (receiver as (Throwable?) -> Unit).invoke(value as Throwable?); Unit }
        }

/**
 * Paging passes an offset of 7 rows and channel keys an offset of 1, each relative to the current
 * `focusedPosition`. For example, with focus at row 10, page_up calls `moveFocus(10, -7)`.
 */
private fun handleTvKey(
        activity: TvHomeActivity,
        action: String,
    ): Boolean =
        when (action) {
            "go_back" -> { activity.onBackPressedDispatcher.onBackPressed(); true }
            "page_up" -> { activity.epgRowAdapter.moveFocus(activity.epgRowAdapter.focusedPosition, -7); true }
            "page_down" -> { activity.epgRowAdapter.moveFocus(activity.epgRowAdapter.focusedPosition, 7); true }
            "channel_up" -> { activity.epgRowAdapter.moveFocus(activity.epgRowAdapter.focusedPosition, -1); true }
            "channel_down" -> { activity.epgRowAdapter.moveFocus(activity.epgRowAdapter.focusedPosition, 1); true }
            "return_to_current_programs" -> { activity.epgRowAdapter.goBackToNow(); true }
            "ignore" -> true
            "show_menu" -> {
                // With no focused view, `let` is skipped and null == true yields false, so both
                // flags are false and the menu key falls through as unhandled.
                val onProgrammeColumn = activity.currentFocus?.let {
                    TvHomeActivity.isDescendantOf(it, activity.recyclerEpgRows)
                } == true
                val onCategoryColumn = activity.currentFocus?.let {
                    TvHomeActivity.isDescendantOf(it, activity.recyclerCategories)
                } == true
                // The programme column is checked first. Focus outside both columns returns false
                // so the key can be handled elsewhere.
                when {
                    onProgrammeColumn -> {
                        activity.epgRowAdapter.activateFocusedChannel()
                        true
                    }
                    onCategoryColumn -> {
                        // A null `lastCategory` does nothing, yet the key is still reported as
                        // consumed.
                        activity.lastCategory?.let { activity.showGroupOptions(it) }
                        true
                    }
                    else -> false
                }
            }
            "show_groups" -> {
                // The panel is made visible first; the scroll and focus are posted so they run
                // after the list has had a chance to lay out.
                activity.setCategoryPanelVisible(true, false)
                // A missing selected category, or an index of -1 from the adapter, falls back to
                // position 0.
                val selectedPosition = activity.selectedCategory?.let {
                    activity.categoryAdapter.indexOfCategory(it.categoryId)
                }?.takeIf { it >= 0 } ?: 0
                activity.recyclerCategories.post {
                    activity.recyclerCategories.scrollToPosition(selectedPosition)
                    // If the holder is still not bound after scrolling, this returns null and the
                    // focus request is skipped silently.
                    activity.recyclerCategories.findViewHolderForAdapterPosition(selectedPosition)
                        ?.itemView
                        ?.requestFocus()
                }
                true
            }
            "change_favourite" -> {
                // A negative position such as -1 (no focus) is clamped to 0, so the first row's
                // channel is used. With no rows at all, the current channel is used instead.
                val focusedPosition = activity.epgRowAdapter.focusedPosition.takeIf { it >= 0 } ?: 0
                val channel = activity.epgRowAdapter.rows.getOrNull(focusedPosition)?.channel ?: activity.currentChannel
                if (channel != null) {
                    activity.viewModel.toggleFavourite(channel, FavoriteToggleCallback(activity, channel, focusedPosition, 1))
                    true
                } else {
                    false
                }
            }
            "record" -> {
                // Unlike change_favourite, there is no clamp here: a position of -1 makes
                // `getOrNull` return null and the current channel is used.
                val row = activity.epgRowAdapter.rows.getOrNull(activity.epgRowAdapter.focusedPosition)
                val channel = row?.channel ?: activity.currentChannel
                if (channel != null) {
                    val programme = activity.epgRowAdapter.focusedProgramme
                    // Programmes that have not started yet are scheduled instead of recorded now
                    if (row != null && programme != null && programme.startUnix > System.currentTimeMillis() / 1000) {
                        // `startUnix` is compared in seconds. For example, now = 1,000,000 s and
                        // start = 1,000,600 s means the programme begins in the future, so the
                        // user is asked to confirm. When `row` is null because of the
                        // `currentChannel` fallback, even a future programme goes to
                        // `toggleRecording`.
                        activity.confirmRecording(channel, ProgrammeAction(activity, channel, programme, 0))
                    } else {
                        // `programme` may be null here; it is passed on as is.
                        activity.toggleRecording(channel, programme)
                    }
                    true
                } else {
                    false
                }
            }
            "settings" -> {
                // Settings open through `channelOrganiserLauncher`, so their result is delivered
                // to that launcher's callback.
                activity.channelOrganiserLauncher.launch(Intent(activity, SettingsHubActivity::class.java))
                true
            }
            "search" -> {
                activity.searchLauncher.launch(SyncCoordinator.searchIntent(activity))
                true
            }
            "multiview" -> {
                val channel = activity.epgRowAdapter.rows.getOrNull(activity.epgRowAdapter.focusedPosition)?.channel
                    ?: activity.currentChannel
                if (channel != null) {
                    activity.openMultiview(channel)
                    true
                } else {
                    false
                }
            }
            "return_to_player" -> {
                activity.restoreLastChannel()
                true
            }
            "last_channel" -> {
                // The restore runs in `lifecycleScope`, so it is cancelled if the activity is
                // destroyed first.
                activity.lifecycleScope.launch { RestoreLastChannel(activity).restore() }
                true
            }
            "external_player" -> {
                val channel = activity.epgRowAdapter.rows.getOrNull(activity.epgRowAdapter.focusedPosition)?.channel
                    ?: activity.currentChannel
                if (channel != null) {
                    activity.openInExternalPlayer(channel)
                    true
                } else {
                    false
                }
            }
            "play_pause" -> {
                // With no global player this is a no-op, but the key still counts as handled.
                PlaybackState.player?.let {
                    if (it.isPlaying) it.pause() else it.play()
                }
                true
            }
            "exit" -> {
                activity.finishAffinity()
                true
            }
            "seek_forward" -> {
                // The stored step is in seconds; for example, 10 s becomes 10,000 ms. Media that
                // is not seekable is left untouched.
                val stepMs = PlaybackSettingsStore(activity).getSeekStepSeconds() * 1000L
                PlaybackState.player?.takeIf { it.isCurrentMediaItemSeekable }
                    ?.let { it.seekTo((it.currentPosition + stepMs).coerceAtLeast(0L)) }
                true
            }
            "seek_back" -> {
                val stepMs = PlaybackSettingsStore(activity).getSeekStepSeconds() * 1000L
                // Only the lower bound is enforced. For example, position 4,000 ms minus a 10,000
                // ms step gives -6,000, which is clamped to 0.
                PlaybackState.player?.takeIf { it.isCurrentMediaItemSeekable }
                    ?.let { it.seekTo((it.currentPosition - stepMs).coerceAtLeast(0L)) }
                true
            }
            "stop_playback" -> {
                // After the player is released, the current channel and the adapter's selection
                // are cleared, so no row stays marked as playing.
                PlaybackState.release(false)
                activity.currentChannel = null
                activity.epgRowAdapter.setSelectedChannel(-1, null)
                true
            }
            else -> false
        }

/**
 * Only three actions are supported; every other action returns false so the caller can fall back
 * to default key handling.
 */
private fun handleAddonKey(
        activity: AddonPlayerActivity,
        action: String,
    ): Boolean =
        when (action) {
            "play_pause" -> { activity.togglePlayPause(); true }
            "seek_back" -> { activity.seekBy(-activity.seekStepMs); true }
            "seek_forward" -> { activity.seekBy(activity.seekStepMs); true }
            else -> false
        }

/**
 * Returns false when no guide overlay is attached, leaving the key unconsumed. Every matched
 * action below reaches the final true, except show_menu when the EPG rows lack focus and any
 * unknown action.
 */
private fun handleOverlayKey(
        activity: PlayerActivity,
        action: String,
    ): Boolean {
        val overlay = activity.guideOverlay ?: return false
        // Actions that open another screen or panel hide the overlay first. Settings and search
        // also set `isBuffering` before launching.
        when (action) {
            "go_back" -> activity.onBackPressedDispatcher.onBackPressed()
            "page_up" -> overlay.moveToRowIndex(-7)
            "page_down" -> overlay.moveToRowIndex(7)
            "channel_up" -> overlay.moveToRowIndex(-1)
            "channel_down" -> overlay.moveToRowIndex(1)
            "return_to_current_programs" -> overlay.epgRowAdapter.goBackToNow()
            "ignore" -> Unit
            "show_groups" -> overlay.scrollToSelectedCategory()
            "show_menu" -> if (overlay.recyclerEpgRows.hasFocus()) overlay.epgRowAdapter.activateFocusedChannel() else return false
            "return_to_player" -> activity.hideGuideOverlay()
            "last_channel" -> { activity.hideGuideOverlay(); activity.ensureMetadataLoaded() }
            "change_favourite" -> activity.addToFavourites()
            "record" -> activity.toggleRecording()
            "settings" -> { activity.hideGuideOverlay(); activity.isBuffering = true; activity.startActivity(Intent(activity, SettingsHubActivity::class.java)) }
            "search" -> { activity.hideGuideOverlay(); activity.isBuffering = true; activity.backPressedCallback.launch(SyncCoordinator.searchIntent(activity)) }
            "multiview" -> { activity.hideGuideOverlay(); activity.openMultiview(null) }
            "external_player" -> { activity.hideGuideOverlay(); activity.openInExternalPlayer() }
            "exit" -> activity.finishAffinity()
            "play_pause" -> activity.togglePlayback()
            "seek_forward" -> activity.seekRelative(activity.seekStepMs())
            "seek_back" -> activity.seekRelative(-activity.seekStepMs())
            "stop_playback" -> { activity.player?.stop(); activity.finish() }
            else -> return false
        }
        // This is reached only by actions that matched a branch without returning early.
        return true
    }

/**
 * Handles actions while the full player is showing without the guide overlay. Channel keys change
 * the channel by ±1 through `startProgrammeLoad`, marked as not coming from the on-screen
 * controls.
 */
private fun handlePlayerKey(
        activity: PlayerActivity,
        action: String,
    ): Boolean =
        when (action) {
            "go_back" -> { activity.onBackPressedDispatcher.onBackPressed(); true }
            "channel_up" -> { activity.startProgrammeLoad(-1, fromControls = false); true }
            "channel_down" -> { activity.startProgrammeLoad(1, fromControls = false); true }
            "change_favourite" -> { activity.addToFavourites(); true }
            "record" -> { activity.toggleRecording(); true }
            "show_menu" -> {
                // Shows the player's controller and then the layout, and always consumes the key.
                activity.playerView.showController()
                activity.showPlayerLayout()
                true
            }
            "ignore" -> true
            "display_mode" -> { activity.showChannelOptions(); true }
            "channel_list" -> { activity.showGuideOverlay(); true }
            "show_groups" -> { activity.showGuideOverlay(); activity.guideOverlay?.post(UiActionRunnable(activity, 0)); true }
            "last_channel" -> { activity.ensureMetadataLoaded(); true }
            "show_history" -> {
                // Playback is restored before any panel is shown, which this branch shares with
                // show_info and show_control_panel.
                activity.restoreLocalPlayback()
                activity.setSidePanelVisible(isVisible = true)
                activity.showNavigationPanel()
                activity.playerView.showController()
                // Focus goes to the recent-channels list only when it exists, is visible and has
                // at least one item. A null or hidden list counts as 0, so focus moves to the
                // favourites button instead.
                if ((activity.recyclerRecentChannels?.takeIf { it.visibility == View.VISIBLE }?.adapter?.itemCount ?: 0) > 0) {
                    activity.recyclerRecentChannels?.post(UiActionRunnable(activity, 11))
                } else {
                    activity.findViewById<View>(R.id.btn_nav_favourites)?.requestFocus()
                }
                true
            }
            "show_info" -> {
                activity.restoreLocalPlayback()
                activity.playerView.showController()
                // The safe cast yields null when the service is unavailable, so the check then
                // depends only on the leanback or television package features.
                val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                // TV devices get the info panel, other devices get the navigation panel
                val isTelevision = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    activity.packageManager.let {
                        it.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                            it.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                    }
                // Any one of the three signals is enough to treat the device as a TV.
                if (isTelevision) {
                    activity.showProgrammeInfo()
                } else {
                    activity.showNavigationPanel()
                    activity.findViewById<View>(R.id.btn_nav_channels)?.requestFocus()
                }
                true
            }
            "show_control_panel" -> {
                // Focus moves to the play/pause button, and the side panel is hidden only when
                // transport controls are to be shown.
                activity.restoreLocalPlayback()
                activity.playerView.showController()
                activity.showControlsIfTelevision()
                activity.findViewById<View>(R.id.btn_control_play_pause)?.requestFocus()
                if (activity.shouldShowTransportControls()) {
                    activity.setSidePanelVisible(isVisible = false)
                }
                true
            }
            "multiview" -> { activity.openMultiview(null); true }
            "search" -> { activity.isBuffering = true; activity.backPressedCallback.launch(SyncCoordinator.searchIntent(activity)); true }
            "settings" -> { activity.isBuffering = true; activity.startActivity(Intent(activity, SettingsHubActivity::class.java)); true }
            "play_pause" -> { activity.togglePlayback(); true }
            "audio_tracks" -> {
                activity.showAudioTrackPicker()
                true
            }
            "subtitles" -> {
                activity.showSubtitlePicker()
                true
            }
            "external_player" -> { activity.openInExternalPlayer(); true }
            "sleep_timer" -> {
                activity.showSleepTimerPicker()
                true
            }
            "exit" -> { activity.finishAffinity(); true }
            "seek_forward" -> { activity.seekWithKey(0, activity.seekStepMs()); true }
            "seek_back" -> { activity.seekWithKey(0, -activity.seekStepMs()); true }
            "restart_program" -> { activity.restartPlayback(); activity.playerView.showController(); true }
            "go_live" -> { activity.resumePlayback(); activity.playerView.showController(); true }
            "stop_playback" -> {
                // Playback is stopped before the activity finishes, and the action always reports
                // true.
                activity.player?.stop()
                activity.finish()
                true
            }
            else -> false
        }

}
