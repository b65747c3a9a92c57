/*
 * Prepares a recording of the programme on the channel, then confirms it with a toast and prompts
 * for the exact-alarm permission.
 */
package app.home.channels

import android.widget.Toast
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.RecordingScheduler
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Runs the programme action for [channel] and [programme], then confirms it with a toast.
 */
class ProgrammeActionJob(
    private val activity: TvHomeActivity,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme
) {
    /**
     * The steps run in order: the toast and the prompt come only after prepareRecording returns
     * without throwing.
     */
    suspend fun execute() {
        ChannelHelper.prepareRecording(activity, channel, programme)
        Toast.makeText(activity, R.string.recording_scheduled, Toast.LENGTH_SHORT).show()
        RecordingScheduler.promptExactAlarmPermission(activity)
    }
}
