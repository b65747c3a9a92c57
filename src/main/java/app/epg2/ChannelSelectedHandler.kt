/*
 * Schedules a recording for the channel picked in the channel menu: kind 0 records the single
 * programme, and any other kind records the whole series. On API 33 and later, both paths first
 * ask for notification permission if it has not been granted. They go on without waiting for the
 * answer.
 */
package app.epg2

import tv.mitalin.iptv.R

import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.os.Build
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.RecordingScheduler
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

class ChannelSelectedHandler(
    private val guide: ChannelMenu,
    private val programme: EpgTimelineProgramme,
    private val kind: Int
) : Function1<Channel, Unit> {
    override fun invoke(channel: Channel) {
        val windowContext = guide.activity
        when (kind) {
            0 -> {
                // checkSelfPermission returns 0 for PERMISSION_GRANTED, so any other value means
                // notifications are not yet allowed. The result of the request arrives with
                // request code 1001.
                if (Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(windowContext, "android.permission.POST_NOTIFICATIONS") != 0
                ) {
                    ActivityCompat.requestPermissions(
                        windowContext,
                        arrayOf("android.permission.POST_NOTIFICATIONS"),
                        1001
                    )
                }
                // scheduleRecordingFor returns a string resource id that describes the outcome.
                // The guide is refreshed whatever the outcome is.
                val res = ChannelHelper.scheduleRecordingFor(windowContext, channel, programme, 0L)
                guide.refreshCallback.invoke()
                // Only the permission-required result is shown as a short toast, followed by the
                // exact-alarm prompt. Any other result is turned into text and passed to
                // showError.
                if (res == R.string.recording_scheduled_permission_required) {
                    Toast.makeText(windowContext, res, Toast.LENGTH_SHORT).show()
                    RecordingScheduler.promptExactAlarmPermission(windowContext)
                } else guide.showError(windowContext.getString(res))
            }
            else -> {
                // This is the same notification-permission check as the single-recording path.
                if (Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(windowContext, "android.permission.POST_NOTIFICATIONS") != 0
                ) {
                    ActivityCompat.requestPermissions(
                        windowContext,
                        arrayOf("android.permission.POST_NOTIFICATIONS"),
                        1001
                    )
                }
                // scheduleSeriesRecording suspends, so it runs in the activity's lifecycle scope.
                windowContext.lifecycleScope.launch {
                    RecordingScheduler.scheduleSeriesRecording(windowContext, channel, programme)
                }
            }
        }
    }
}
