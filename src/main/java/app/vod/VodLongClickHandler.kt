/*
 * Builds and shows the long-press menu on the VOD detail screen. The entries depend on the current
 * stream and the playlist type. They also depend on any saved or running recording and whether the
 * device counts as a TV. Entitlement, watched state and whether the remaining-time row is visible
 * shape the rest. The finished list, together with the stream, recording and store, goes to a
 * choice dialog whose handler acts on the picked entry.
 */
package app.vod

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import app.remote.DiscoveryManager
import app.ui.ChannelActionLambda
import app.ui.DialogHelper
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.ui.vod.VodDetailActivity

class VodLongClickHandler(private val activity: VodDetailActivity, private val streamId: Long, private val title: String) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        // Without a loaded stream the long press is not consumed.
        val stream = activity.currentStream ?: return false
        val displayName = stream.name.isBlank().let { if (!it) stream.name else title }
        val storageKey = activity.buildStorageKey(stream)
        // Playlists of type 3 offer no downloads or recordings.
        val isTvPlaylist = activity.playlist?.type == 3
        val recordingStore = RecordingStore(activity)
        // A stored recording counts only while its file still exists on disk.
        val existingRecording = if (isTvPlaylist) null
            else recordingStore.findRecordingByContentId(storageKey)?.takeIf { java.io.File(it.filePath).exists() }
        // A download of this very stream is currently running.
        val isRecording = if (!isTvPlaylist)
            // All three must match: the service is active, its content id equals this storage key
            // and its playlist id equals this playlist's.
            RecordingService.isActive && RecordingService.contentId == storageKey && RecordingService.playlistId == activity.playlist?.id
        else false

        val options = arrayListOf("Play", "Play from beginning")

        // Devices that are not TVs may send playback to a TV; without the entitlement the option is marked Pro.
        run {
            val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            // Any one of the television UI mode, the leanback feature or the television feature
            // marks the device as a TV, which hides the cast option.
            val isAndroidTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            if (!isAndroidTv) {
                val entitlementActive = EntitlementManager(activity).isEntitlementValid()
                val connected = DiscoveryManager.getInstance(activity).selected.value
                // Uses the selected device's name when one is chosen, otherwise the generic label.
                val suffix = connected?.deviceName?.let { "Play on $it" } ?: "Play on TV"
                options.add(if (entitlementActive) suffix else "$suffix (Pro)")
            }
        }

        if (!isTvPlaylist) {
            when {
                // A running download takes precedence, so the offline play and delete entries are
                // hidden even if a recording exists.
                isRecording -> options.add("Stop download")
                existingRecording != null -> {
                    options.add("Play offline download")
                    options.add("Delete offline download")
                }
                else -> {
                    options.add("Download for offline playback")
                    options.add("Record stream")
                }
            }
        }
        options.add(if (activity.watched) "Mark as unwatched" else "Mark as watched")
        // "Clear progress" only while the remaining-time row is shown.
        if (activity.remainingRow.visibility == android.view.View.VISIBLE) {
            options.add("Clear progress")
        }
        // "Cancel" is always the last entry, after any optional ones.
        options.add("Cancel")

        DialogHelper.showChoiceDialog(
            activity, displayName, options, 0, activity.buttonPlay,
            ChannelActionLambda(options, activity, stream, existingRecording, recordingStore, 6)
        )
        // Consumes the long press so no click follows it.
        return true
    }
}
