/*
 * Routes broadcasts to one of four screens, chosen by kind. Kind 0 serves the EPG guide after a
 * sync, 1 handles the picture-in-picture controls, and 2 and 3 serve the settings hub and the VOD
 * browser after a playlist refresh. The target must have the type its kind expects, or the cast
 * throws, and any kind outside 0 to 3 is ignored. The guide, settings hub and VOD branches each
 * check the intent action and that the activity is not finishing or destroyed before touching it.
 */
package app.epg2

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import app.player.PictureInPictureController
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Receiver shared by several screens; [kind] selects which [target] it serves.
 */
class MultiActionReceiver(
    val kind: Int,
    val target: Any,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            0 -> {
                // Any other action delivered to this receiver is dropped.
                if (intent.action != "tv.mitalin.iptv.action.EPG_SYNC_COMPLETE") return
                val activity = target as EpgGuideActivity
                if (activity.isFinishing || activity.isDestroyed) return
                // TV devices reload the whole guide; other devices only refresh rows already loaded.
                val uiModeManager = activity.getSystemService("uimode") as? UiModeManager
                var isTelevision = true
                // If the television UI mode isn't reported, the
                // leanback or television feature flags still count the device as TV.
                if (uiModeManager == null || uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                    val packageManager = activity.packageManager
                    if (!packageManager.hasSystemFeature("android.software.leanback") &&
                        !packageManager.hasSystemFeature("android.hardware.type.television")
                    ) {
                        isTelevision = false
                    }
                }
                // Example: a phone with 12 loaded rows refreshes in place, while a phone with no
                // rows, or any TV, does a full reload.
                if (!isTelevision && activity.loadedRows.isNotEmpty()) activity.refreshGuide(true) else activity.reloadGuide()
            }
            1 -> {
                // isInPictureInPictureMode needs API 26, so older devices ignore these broadcasts.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
                val c = target as PictureInPictureController
                if (!c.activity.isInPictureInPictureMode) return
                val action = intent.action
                // The action is compared with the controller's toggle and close strings, and any
                // other action is ignored.
                if (action == c.toggleAction) {
                    val player: Player? = c.playerProvider()
                    if (player != null) {
                        if (player.playWhenReady) player.pause() else player.play()
                        // The params are refreshed after the flip, so they are built from the new
                        // playWhenReady value.
                        c.updatePictureInPictureParams()
                    }
                } else if (action == c.closeAction) {
                    c.activity.finish()
                }
            }
            2 -> {
                if (intent.action != "tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE") return
                val activity = target as SettingsHubActivity
                if (activity.isFinishing || activity.isDestroyed) return
                // A missing extra counts as final, so a sender that omits it still clears
                // selections.
                if (intent.getBooleanExtra("extra_is_final", true)) {
                    val completed = intent.getLongExtra("extra_playlist_id", -1L)
                    // Example: id 7 removes only key 7, while a missing or non-positive id
                    // (default -1) clears every selected key.
                    if (completed > 0L) activity.selectedKeys.remove(completed)
                    else activity.selectedKeys.clear()
                }
                // Ordinals 3 and 4 follow the declaration order of the page enum, so reordering
                // that enum changes which page reacts.
                when (activity.currentPage.ordinal) {
                    3 -> activity.refreshPlaylists()
                    4 -> activity.updateLastRefreshText()
                    else -> {}
                }
            }
            3 -> {
                if (intent.action != "tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE") return
                val activity = target as VodBrowseActivity
                if (activity.isFinishing || activity.isDestroyed) return
                // Completions are handled only while this screen has a refresh in progress.
                if (!activity.isRefreshing) return
                // Ignore completions from any other playlist.
                val completedId = intent.getLongExtra("extra_playlist_id", -1L)
                // The filter applies only when both ids are positive. Example: screen id 5 ignores
                // completion 9 but accepts completion -1.
                if (activity.playlistId > 0L && completedId > 0L && completedId != activity.playlistId) {
                    return
                }
                if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    // Defer the refresh until the activity is started again.
                    activity.isSearching = true
                } else {
                    activity.isSearching = false
                    activity.refreshContent(true)
                }
            }
        }
    }
}
