/*
 * Handles the two actions on a recording card: action 0 plays the recording, and any other action
 * shows a delete confirmation. Playback first turns a plain file path into a URI. It then uses the
 * built-in player for live recordings and the addon player for VOD or series.
 */
package app.recordings.listeners

import android.content.Intent
import android.net.Uri
import android.view.View
import app.kotlin.SyncCoordinator
import app.settings.ChannelDialogs
import java.io.File
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity

class RecordingActionClickListener(private val activity: RecordingsActivity, private val recording: Recording, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = activity
        val recording = recording
        val i2 = id
        when (i2) {
            0 -> {
                val uri = if (recording.filePath.startsWith("content://") ||
                    recording.filePath.startsWith("file://")) {
                    recording.filePath
                } else {
                    Uri.fromFile(File(recording.filePath)).toString()
                }
                // A null source type is treated as live, so those recordings also go to
                // PlayerActivity.
                if (recording.sourceType == null || recording.sourceType == "live") {
                    activity.startActivity(Intent(activity, PlayerActivity::class.java).apply {
                        putExtra("extra_stream_url", uri)
                        putExtra("extra_channel_name", recording.channelName)
                        // Recordings titled "Live" show the channel name as the programme title
                        // instead.
                        putExtra("extra_programme_title", if (recording.title == "Live") recording.channelName else recording.title)
                        putExtra("extra_programme_description", recording.description ?: "")
                        putExtra("extra_channel_logo_url", recording.logoUrl ?: "")
                        putExtra("extra_content_id", "recording_" + recording.id)
                        putExtra("extra_content_poster_url", recording.logoUrl ?: "")
                    })
                } else {
                    // A blank or missing content id falls back to "recording_<id>", the same form
                    // the live branch uses.
                    val contentId = recording.contentId?.takeIf { it.isNotBlank() } ?: "recording_" + recording.id
                    // Saves the origin for this stream URI before launching, and a playlist id of
                    // zero or less is replaced by 1.
                    PlaybackOriginStore(activity).saveOrigin(uri, PlaybackAuthorisation.Origin(recording.playlistId.takeIf { it > 0L } ?: 1L))
                    activity.startActivity(SyncCoordinator.buildAddonPlayerIntentWithDefaults(activity, contentId = contentId, streamUrl = uri, posterUrl = recording.logoUrl, title = recording.title, backdropUrl = recording.logoUrl, synopsis = recording.description, mediaType = if (recording.sourceType == "series") "series" else "movie"))
                }
            }
            else -> {
                // Confirmation is routed to RecordingActionCallback with action 1.
                ChannelDialogs.showMessageDialog(activity, activity.getString(R.string.delete_recording_title), activity.getString(R.string.delete_recording_prompt, recording.title), activity.getString(R.string.delete_recording_confirm), activity.getString(R.string.cancel), RecordingActionCallback(activity, recording, 1)).show()
            }
        }
    }

}
