/*
 * One function object serves two screens, chosen by kind. Kinds 0 to 2 each update one flag of the
 * tracking grant (enabled, scrobble, history) through SettingsHubActivity.updateSimklGrant. Kind 3
 * selects a playlist on the browse screen by index. The untyped fields are cast back per kind, so
 * callers of the first constructor must pass 0, 1 or 2.
 */
package app.settings

import android.view.KeyEvent
import android.view.View
import app.tracking.IntegrationsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

class SettingsToggleLambda private constructor(
    private val kind: Int,
    private val source: Any?,
    private val target: Any?,
    private val activityOrView: KeyEvent.Callback?,
    private val enabled: Boolean,
) : (Any?) -> Unit {
    constructor(state: IntegrationsStore, label: String, activity: SettingsHubActivity, enabled: Boolean, kind: Int) :
        this(kind, state, label, activity, enabled)

    constructor(playlists: List<PlaylistEntity>, activity: VodBrowseActivity, enabled: Boolean, view: View?) :
        this(3, playlists, activity, view, enabled)

    override fun invoke(p1: Any?) {
        when (kind) {
            // Each copy changes one flag of the grant and keeps the rest, and the string is the
            // row key passed along with it.
            0 -> { val on = p1 as Boolean; SettingsHubActivity.updateSimklGrant(source as IntegrationsStore, target as String, activityOrView as SettingsHubActivity, enabled, "track:simkl:enabled") { it.copy(enabled = on) } }
            1 -> { val on = p1 as Boolean; SettingsHubActivity.updateSimklGrant(source as IntegrationsStore, target as String, activityOrView as SettingsHubActivity, enabled, "track:simkl:scrobble") { it.copy(scrobble = on) } }
            2 -> { val on = p1 as Boolean; SettingsHubActivity.updateSimklGrant(source as IntegrationsStore, target as String, activityOrView as SettingsHubActivity, enabled, "track:simkl:history") { it.copy(history = on) } }
            else -> {
                // The argument may be any Number and is converted to Int. An index outside the
                // list gives null, and then nothing happens.
                val index = (p1 as Number).toInt()
                val playlists = source as List<*>
                val playlist = playlists.getOrNull(index) as PlaylistEntity?
                if (playlist != null) {
                    // The browse screen stores the pick per profile and reloads its rows.
                    (target as VodBrowseActivity).selectPlaylist(playlist, enabled, activityOrView as View?)
                }
            }
        }
    }
}
