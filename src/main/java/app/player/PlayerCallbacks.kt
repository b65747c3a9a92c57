/*
 * Handles three kinds of events for PlayerActivity in one object: the result of a channel picker,
 * changes in the player controller's visibility, and window insets. A picker result that carries a
 * non-negative stream id launches a channel switch in the activity's lifecycle scope. A visibility
 * change reads and writes many fields of the activity. Hiding the controller resets navigation
 * state and the scroll position. A newly shown controller on a TV device decides where focus goes
 * and restarts the playback job. The state value given to the constructor picks one of two padding
 * layouts for the insets listener.
 */
package app.player

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import android.view.ViewParent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.ui.player.PlayerActivity

/**
 * Callbacks of [PlayerActivity]: controller visibility, window insets and the result of a
 * channel selection. [state] selects the padding applied in [onApplyWindowInsets].
 */
internal class PlayerCallbacks(
    private val activity: PlayerActivity,
    private val state: Int
) : PlayerView.ControllerVisibilityListener, OnApplyWindowInsetsListener, ActivityResultCallback<ActivityResult> {

    // ── Channel selection result ──────────────────────────────────
    override fun onActivityResult(result: ActivityResult) {
        // A cancelled or failed selection leaves playback unchanged.
        if (result.resultCode == Activity.RESULT_OK) {
            // Without an Intent there are no extras to read, so nothing happens.
            val data = result.data
            if (data != null) {
                // A missing stream id reads as -1, which the check below rejects. A missing
                // playlist id reads as 0 and is passed on unchanged.
                val playlistId = data.getLongExtra("extra_playlist_id", 0L)
                val streamId = data.getIntExtra("extra_stream_id", -1)
                if (streamId >= 0) {
                    // An absent name or stream URL becomes an empty string, while the logo URL
                    // stays nullable.
                    val channelName = data.getStringExtra("extra_channel_name") ?: ""
                    val channelLogoUrl = data.getStringExtra("extra_channel_logo_url")
                    val channelStreamUrl = data.getStringExtra("extra_stream_url") ?: ""
                    // switchToChannel is a suspend call, so it runs in a coroutine tied to the
                    // activity's lifecycle and is cancelled if the activity is destroyed first.
                    activity.lifecycleScope.launch {
                        activity.switchToChannel(playlistId, streamId, channelName, channelLogoUrl, channelStreamUrl)
                    }
                }
            }
        }
    }

    // ── Controller visibility ─────────────────────────────────────
    override fun onVisibilityChanged(visibility: Int) {
        val isShowing = visibility == View.VISIBLE
        // True when the controller has just become visible
        val wasHidden = isShowing && !activity.isRetryScheduled
        // Storing the current visibility lets the next callback compare against it. For example,
        // visible after hidden gives wasHidden true, and visible after visible gives false.
        activity.isRetryScheduled = isShowing

        // Local playback is restored only when the controller hides while controllerShown is set.
        if (!isShowing && activity.controllerShown) {
            activity.restoreLocalPlayback()
        }

        if (!isShowing) {
            activity.hideBanner()
            val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val packageManager = activity.packageManager
            // A device counts as TV if its UI mode is television or the package manager reports
            // the leanback or television feature; any one of the three is enough.
            val isTv = (uiModeManager?.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                    || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            // The focus lock is set to the opposite of shouldShowTransportControls, and only when
            // controllerShown is false.
            if (isTv && !activity.controllerShown) {
                activity.setFocusLock(!activity.shouldShowTransportControls())
            }
            // Hiding resets the focus targets, the channel number, both indexes and the
            // focus-moved flag, so the next showing starts from these defaults.
            activity.focusViewId = R.id.progress
            activity.defaultFocusId = R.id.surface_view
            activity.channelNumber = 0
            activity.recentScrollIndex = 0
            activity.channelIndex = 0
            activity.focusMoved = false

            // The as? cast yields null if the recent channels view is absent or uses another
            // layout manager, and then the list is not scrolled.
            val layoutManager = activity.recentChannelsView?.layoutManager as? LinearLayoutManager
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(0, 0)
            }
        }

        // The bottom bar is hidden only when the guide, controllerShown and the controller are all
        // off. If any one of them is on, the bar stays visible.
        activity.bottomBar?.setVisibility(if (!activity.guideVisible && !activity.controllerShown && !isShowing) View.GONE else View.VISIBLE)
        activity.updateClockFormat()
        // Focus handling runs once per hidden-to-visible transition and is skipped while the guide
        // is shown.
        if (wasHidden && !activity.guideVisible) {
            val uiModeManager2 = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val packageManager2 = activity.packageManager
            val isTv2 = (uiModeManager2?.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                    || packageManager2.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || packageManager2.hasSystemFeature(PackageManager.FEATURE_TELEVISION)

            if (isTv2) {
                // The focused view is captured before any branch moves focus, so the last branch
                // tests where focus was when the controller appeared.
                val focused = activity.getFocusedView()
                // The branches are tried in order: restoring, then a remembered focus view id
                // other than -1, then a next programme, then the current focus. Only the first
                // match runs.
                if (activity.isRestoring) {
                    activity.setFocusLock(true)
                    activity.hideBanner()
                    val restoreView = activity.findViewById<View?>(R.id.player_focus_main)
                    if (restoreView != null) {
                        restoreView.requestFocus()
                    }
                } else if (activity.restoreFocusViewId != -1) {
                    activity.showControlsIfTelevision()
                    val targetView = activity.findViewById<View?>(activity.restoreFocusViewId)
                    if (targetView != null) {
                        targetView.requestFocus()
                    }
                    if (activity.shouldShowTransportControls()) {
                        activity.setFocusLock(false)
                    }
                } else if (activity.hasNextProgramme) {
                    activity.showControlsIfTelevision()
                    val arrangementRight = activity.findViewById<View?>(R.id.btnProgramArrangementRight)
                    if (arrangementRight != null) {
                        arrangementRight.requestFocus()
                    }
                    if (activity.shouldShowTransportControls()) {
                        activity.setFocusLock(false)
                    }
                } else if (!activity.isInsideOverlay(focused)) {
                    // Walks up the parents of the focused view until it reaches null or
                    // gallery_hub, to tell whether focus sits inside gallery_hub.
                    val galleryHub = activity.findViewById<View?>(R.id.gallery_hub)
                    var isInQuickFilters = false
                    if (focused != null && galleryHub != null) {
                        var ancestor: ViewParent? = focused.getParent()
                        while (true) {
                            if (ancestor == null) break
                            if (ancestor === galleryHub) {
                                isInQuickFilters = true
                                break
                            }
                            ancestor = ancestor.getParent()
                        }
                    }
                    // Controls are toggled only when focus is outside the overlay, gallery_hub and
                    // the recent channels list.
                    if (!isInQuickFilters && !activity.isInRecentChannels(focused)) {
                        activity.toggleControls()
                    }
                }
            }
            // Runs whenever the controller has just appeared and the guide is hidden, on TV and
            // non-TV devices alike, after any TV focus handling above.
            activity.restartPlaybackJob()
            // "Player controls first in fullscreen overlay": on TV the controls row takes the focus,
            // once the controller has placed its own.
            if (isTv2 && AppearanceSettings(activity).preferences.getBoolean("default_overlay_transport_controls", false)) {
                // post defers the focus request to the view's message queue, so it runs after the
                // focus changes made above.
                activity.findViewById<View?>(R.id.btn_control_play_pause)?.let { it.post { it.requestFocus() } }
            }
        }
    }

    // ── Window insets ─────────────────────────────────────────────
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        // 135: system bars and display cutout
        val insets = windowInsets.getInsets(135)
        // State 1 gives 76/10/20/12 dp padding plus the left, top and right insets. Any other
        // state gives 16/12/16/12 dp plus the left, right and bottom insets. For example, if
        // dpToPx(10) returns 25 and the top inset is 24 px, the top padding in state 1 is 49 px.
        when (state) {
            1 -> {
                // Insets at start, top and end
                view.setPaddingRelative(
                    activity.dpToPx(76) + insets.left,
                    activity.dpToPx(10) + insets.top,
                    activity.dpToPx(20) + insets.right,
                    activity.dpToPx(12)
                )
            }
            else -> {
                // Insets at start, end and bottom
                view.setPaddingRelative(
                    activity.dpToPx(16) + insets.left,
                    activity.dpToPx(12),
                    activity.dpToPx(16) + insets.right,
                    activity.dpToPx(12) + insets.bottom
                )
            }
        }
        // The insets are returned unchanged, so padding is this listener's only effect.
        return windowInsets
    }
}
