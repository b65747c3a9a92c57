/*
 * Schedules a recording of the programme on the channel, refreshes the menu, shows a confirmation
 * toast and then prompts for exact-alarm permission.
 */
package app.epg2

import tv.mitalin.iptv.R

import android.widget.Toast
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.RecordingScheduler
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

suspend fun ChannelMenu.playChannel(channel: Channel, programme: EpgTimelineProgramme) {
    val windowContext = activity
    ChannelHelper.scheduleRecording(windowContext, channel, programme)
    refreshCallback.invoke()
    Toast.makeText(windowContext, R.string.recording_scheduled_api_confirmed, Toast.LENGTH_SHORT).show()
    // The permission prompt comes last, after the user has already been told the recording was
    // scheduled.
    RecordingScheduler.promptExactAlarmPermission(windowContext)
}
