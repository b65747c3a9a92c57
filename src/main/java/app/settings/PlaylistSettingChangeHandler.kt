/*
 * Applies a value chosen in a playlist settings dialog, with action selecting which setting it
 * belongs to. Actions 0 to 7 update the stored settings through activity.playlistSettings, and
 * most then reopen the matching detail or parameters screen. Some actions also enqueue a
 * PlaylistRefreshWorker run. Any other action, including the 8 set by the secondary constructor,
 * renames the playlist in a background coroutine. value is cast to Boolean, Number or String by
 * action, so each caller must pass the type its action expects.
 */
package app.settings

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class PlaylistSettingChangeHandler(
    private val activity: SettingsHubActivity,
    private val playlist: PlaylistEntity,
    private val action: Int
    ) : Function1<Any?, Unit> {

    /**
     * Rename entry point: action 8 falls through to the else branch of invoke.
     */
    constructor(playlist: PlaylistEntity, activity: SettingsHubActivity) : this(activity, playlist, 8)

    override fun invoke(value: Any?): Unit {
        when (action) {
            0 -> {
                // This sets includeLive directly, with no Live/VOD check and no refresh.
                val enabled = value as Boolean
                activity.onSettingsChanged()
                activity.playlistSettings.updateSettings(playlist.id) { it.copy(includeLive = enabled) }
            }
            1 -> {
                val enabled = value as Boolean
                val current = activity.playlistSettings.getSettings(playlist.id)
                // Live and VOD can't both end up off. If VOD is already off, turning Live off is
                // not saved, and the detail screen is reopened at its include_live key.
                if (!enabled && !current.includeVod) {
                    Toast.makeText(
                        activity,
                        "At least one of Live TV or VOD must be enabled",
                        Toast.LENGTH_SHORT
                    ).show()
                    activity.showPlaylistDetail(playlist, "detail:${playlist.id}:include_live")
                } else {
                    // The old value is read before the update, so a refresh only runs on an
                    // off-to-on change for an active playlist. For example, false to true enqueues
                    // an expedited refresh, while true to true does not.
                    val previousLive = current.includeLive
                    activity.playlistSettings.updateSettings(playlist.id) { it.copy(includeLive = enabled) }
                    activity.onSettingsChanged()
                    // Live TV was just switched on: load it right away
                    if (enabled && !previousLive && playlist.isActive) {
                        // VOD is requested as well unless playlist.type is 2.
                        PlaylistRefreshWorker.enqueue(
                            activity,
                            playlistId = playlist.id,
                            expeditedIfPossible = true,
                            includeLive = true,
                            includeVod = playlist.type != 2,
                            includeEpg = true
                        )
                    }
                }
            }
            2 -> {
                val enabled = value as Boolean
                val current = activity.playlistSettings.getSettings(playlist.id)
                // Same guard as the Live branch, seen from the VOD side: with Live off, VOD can't
                // be turned off.
                if (!enabled && !current.includeLive) {
                    Toast.makeText(
                        activity,
                        "At least one of Live TV or VOD must be enabled",
                        Toast.LENGTH_SHORT
                    ).show()
                    activity.showPlaylistDetail(playlist, "detail:${playlist.id}:include_vod")
                } else {
                    val previousVod = current.includeVod
                    activity.playlistSettings.updateSettings(playlist.id) { it.copy(includeVod = enabled) }
                    activity.onSettingsChanged()
                    // VOD was just switched on: load it right away
                    if (enabled && !previousVod && playlist.isActive) {
                        // Only VOD is refreshed here. The remaining options keep enqueue's
                        // defaults.
                        PlaylistRefreshWorker.enqueue(activity, playlistId = playlist.id, expeditedIfPossible = true, includeLive = false)
                    }
                }
            }
            3 -> {
                // The Number is the choice index from the dialog, stored as is. For example,
                // picking the second logos label stores logosPriority = 1.
                val priority = (value as Number).toInt()
                activity.onSettingsChanged()
                activity.playlistSettings.updateSettings(playlist.id) { it.copy(logosPriority = priority) }
                activity.showPlaylistDetail(playlist, "detail:${playlist.id}:logos")
            }
            4 -> {
                val mode = (value as Number).toInt()
                activity.onSettingsChanged()
                activity.playlistSettings.updateSettings(playlist.id) { it.copy(catchupMode = mode) }
                activity.showPlaylistDetail(playlist, "detail:${playlist.id}:catchup")
            }
            5 -> {
                val dedup = (value as Number).toInt()
                activity.onSettingsChanged()
                activity.playlistSettings.updateSettings(playlist.id) { it.copy(deduplicateChannels = dedup) }
                activity.showPlaylistDetail(playlist, "detail:${playlist.id}:dedup")
            }
            6 -> {
                val agent = value as String
                activity.onSettingsChanged()
                // A blank or whitespace-only entry stores the default agent string, which
                // PlaylistSettingsDialogs shows as an empty field. Clearing the field therefore
                // always round-trips back to the default.
                activity.playlistSettings.updateSettings(playlist.id) { it.copy(userAgent = agent.ifBlank { "IPTVSmartersPro" }) }
                activity.showPlaylistDetail(playlist, "detail:${playlist.id}:agent")
                // Every agent change enqueues a refresh with default options, even when the value
                // is unchanged.
                PlaylistRefreshWorker.enqueue(activity, playlistId = playlist.id)
            }
            7 -> {
                val format = (value as Number).toInt()
                // Unlike the other actions, this one saves before calling onSettingsChanged and
                // reopens the parameters screen instead of the detail screen.
                activity.playlistSettings.updateSettings(playlist.id) { it.copy(streamFormat = format) }
                activity.onSettingsChanged()
                activity.showPlaylistParameters(playlist, "params:format")
            }
            else -> {
                val newName = value as String
                // The rename runs PlaylistRenameCoroutine on Dispatchers.IO in
                // IptvApplication.appScope, not in the activity's lifecycleScope.
                IptvApplication.appScope.launch(Dispatchers.IO, block = PlaylistRenameCoroutine(newName, playlist, activity))
            }
        }
    }
}
