/*
 * Runs one of two guide actions, chosen by mode: mode 0 opens the programme details, and any other
 * mode schedules a series recording. In both cases, when allowed is false the premium upsell
 * dialog is shown instead. The recording path may first ask for notification permission. It then
 * works in the activity's lifecycle scope: it schedules the series, shows a toast and reschedules
 * the recordings.
 */
package app.epg2

import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import app.ui.DialogHelper
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.RecordingScheduler
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

class CatchUpRecordingAction(
    private val allowed: Boolean,
    private val activity: EpgGuideActivity,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme,
    private val mode: Int,
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            0 -> {
                if (!allowed) {
                    DialogHelper.showPremiumUpsell(activity, "Catch-up")
                } else {
                    EpgChannelUtils.showProgrammeDetails(activity, channel, programme)
                }
            }
            else -> {
                if (!allowed) {
                    DialogHelper.showPremiumUpsell(activity, "Series Recording")
                } else {
                    // On API 33 and later, posting notifications needs a runtime grant. The
                    // request is only fired, and the scheduling below goes ahead without waiting
                    // for the user's answer.
                    if (Build.VERSION.SDK_INT >= 33 &&
                        ActivityCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0
                    ) {
                        ActivityCompat.requestPermissions(activity, arrayOf("android.permission.POST_NOTIFICATIONS"), 1001)
                    }

                    activity.lifecycleScope.launch {
                        RecordingScheduler.scheduleSeriesRecording(activity, channel, programme)
                        Toast.makeText(activity, R.string.recording_series_scheduled, Toast.LENGTH_SHORT).show()
                        // Runs only after scheduleSeriesRecording returns, in the same coroutine.
                        RecordingScheduler.rescheduleRecordings(activity)
                    }
                }
            }
        }
    }
}
