/*
 * Menu action chosen by kind: 0 opens the channel menu with a guide action for the programme and
 * start time, while other kinds toggle recording, stopping the running service or asking for
 * confirmation first.
 */
package app.epg2

import android.content.Intent
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

class RecordingToggleAction(
    private val owner: ChannelMenu,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme?,
    private val startTime: Long,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val z1 = GuideChannelAction(owner, programme, startTime)
                ChannelMenu.launchChannelMenu(owner, channel, z1)
            }
            else -> {
                val q = RecordingService.active
                if (RecordingService.active) {
                    val context = owner.activity
                    // Stopping is reported with the recording_stopped string through showError.
                    context.stopService(Intent(context, RecordingService::class.java))
                    val string = owner.activity.getString(R.string.recording_stopped)
                    ChannelMenu.showError(owner, string)
                } else {
                    // The confirmation is given a kind 0 copy of this action with the same
                    // channel, programme and start time.
                    ChannelMenu.confirmRecording(owner, RecordingToggleAction(owner, channel, programme, startTime, 0))
                }
            }
        }
    }
}
