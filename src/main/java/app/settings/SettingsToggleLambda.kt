package app.settings

import android.view.KeyEvent
import android.view.View
import app.tracking.TrackingState
import tv.mitalin.iptv.data.db.PlaylistEntity
import app.ui.FocusRunnable2
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Kinds 0–2 set a tracking toggle, where p1 is a Boolean and the kind picks the preference key.
 * Kind 3 handles a playlist pick, where p1 is the list index as a Number.
 */
class SettingsToggleLambda private constructor(
    private val kind: Int,
    private val source: Any?,
    private val target: Any?,
    private val activityOrView: KeyEvent.Callback?,
    private val enabled: Boolean,
) : (Any?) -> Unit {
    constructor(state: TrackingState, label: String, activity: SettingsHubActivity, enabled: Boolean, kind: Int) :
        this(kind, state, label, activity, enabled)

    constructor(playlists: List<PlaylistEntity>, activity: VodBrowseActivity, enabled: Boolean, view: View?) :
        this(3, playlists, activity, view, enabled)

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> { val on = p1 as Boolean; SettingsHubActivity.updateTrackingToggle(source as TrackingState, target as String, activityOrView as SettingsHubActivity, enabled, "track:simkl:enabled", TrackingToggleUpdate(on, 0)) }
            1 -> { val on = p1 as Boolean; SettingsHubActivity.updateTrackingToggle(source as TrackingState, target as String, activityOrView as SettingsHubActivity, enabled, "track:simkl:scrobble", TrackingToggleUpdate(on, 1)) }
            2 -> { val on = p1 as Boolean; SettingsHubActivity.updateTrackingToggle(source as TrackingState, target as String, activityOrView as SettingsHubActivity, enabled, "track:simkl:history", TrackingToggleUpdate(on, 2)) }
            else -> {
                val index = (p1 as Number).toInt()
                val playlists = source as List<*>
                // getOrNull makes an out-of-range index a no-op.
                val playlist = playlists.getOrNull(index) as PlaylistEntity?
                if (playlist != null) {
                    val browse = target as VodBrowseActivity
                    // Picking the current playlist reloads nothing. When enabled is false, the
                    // picker closes and focus is restored on the view afterwards.
                    if (playlist.id == browse.selectedPlaylistId) {
                        if (!enabled) {
                            browse.dismissPlaylistPicker()
                            val view = activityOrView as View?
                            view?.post(FocusRunnable2(view, 7))
                        }
                    } else {
                        browse.playlistSwitched = true
                        browse.selectedPlaylistId = playlist.id
                        // A missing active profile falls back to "Default".
                        val profile = browse.getSharedPreferences("profile_prefs", 0).getString("active_profile", "Default") ?: "Default"
                        // The choice is saved under a per-profile key and a plain key. apply()
                        // writes asynchronously.
                        browse.getSharedPreferences("vod_prefs", 0).edit()
                            .putLong("selected_playlist_id_$profile", browse.selectedPlaylistId)
                            .putLong("selected_playlist_id", browse.selectedPlaylistId)
                            .apply()
                        VodBrowseActivity.applyPlaylist(browse)
                        if (!enabled) {
                            // Browse state is reset only when enabled is false.
                            browse.resetBrowseState()
                        }
                        if (browse.categoriesVisible) {
                            browse.hideCategories()
                        }
                        // Clearing loaded before loadContent(false) forces the content for the new
                        // playlist to load.
                        browse.loaded = false
                        browse.loadContent(false)
                    }
                }
            }
        }
    }
}
