/*
 * Runs one guide action for a channel and an optional programme, chosen by branch. Branches 0 and
 * 1 schedule the programme, 3 stores a reminder, 5 and 6 tune the channel or show the programme's
 * details, and any other value starts a recording at once. Branches 2 and 4 hand a new
 * ProgrammeAction with branch 1 or 3 to activity.runIfChannelUnlocked, so that work runs only
 * through the unlock path. On Android 13 and later, the schedule, reminder and record paths ask
 * for notification permission when it is missing and then go on without waiting for the answer.
 */
package app.home.channels

import android.Manifest
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import app.epg2.EpgChannelUtils.showProgrammeDetails
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ProgrammeDetailCache
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.RecordingScheduler
import tv.mitalin.iptv.data.Reminder
import tv.mitalin.iptv.data.ReminderStore
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * branch picks the case in invoke. Values other than 0 to 6 take the recording path.
 */
class ProgrammeAction(
    private val activity: TvHomeActivity,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme?,
    private val branch: Int,
) : () -> Unit {

    // Without an explicit branch the action starts a recording.
    constructor(programme: EpgTimelineProgramme?, channel: Channel, activity: TvHomeActivity) :
        this(activity, channel, programme, 7)

    override fun invoke() {
        when (branch) {

            0 -> {
                // The permission request does not block, so scheduling below goes ahead whether or
                // not the user grants it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
                }
                // With a null programme, nothing is scheduled after the permission request. The
                // result is a string resource id, shown as the toast text.
                val result = ChannelHelper.scheduleProgramme(activity, channel, programme ?: return, 0L)
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show()
                // The exact-alarm prompt appears only when the schedule was set.
                if (result == R.string.schedule_set) {
                    RecordingScheduler.promptExactAlarmPermission(activity)
                }
            }

            // Same steps as branch 0. Branch 2 reaches this one after the channel unlocks.
            1 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
                }
                val result = ChannelHelper.scheduleProgramme(activity, channel, programme ?: return, 0L)
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show()
                if (result == R.string.schedule_set) {
                    RecordingScheduler.promptExactAlarmPermission(activity)
                }
            }

            // The scheduling in branch 1 waits for the unlock check.
            2 -> activity.runIfChannelUnlocked(channel, ProgrammeAction(activity, channel, programme, 1))

            3 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
                }
                // Launched in the activity's lifecycle scope, so the job is cancelled if the
                // activity is destroyed.
                // A reminder for the programme: stored, then the reminders are scheduled again.
                val target = programme ?: return
                // The reminder uses the current milliseconds, the channel's playlist and stream
                // ids, the formatted channel name, and the programme's title and start time.
                ReminderStore(activity).addReminder(
                    Reminder(System.currentTimeMillis(), channel.playlistId, channel.streamId, activity.nameFormatter.getName(channel.playlistId, channel.streamId, channel.name), target.title, target.startUnix)
                )
                // Reminders are rescheduled after the new one is stored, so it is included.
                IptvSettings.rescheduleReminders(activity)
                Toast.makeText(activity, R.string.reminder_set, Toast.LENGTH_SHORT).show()
            }

            // The reminder in branch 3 waits for the unlock check.
            4 -> activity.runIfChannelUnlocked(channel, ProgrammeAction(activity, channel, programme, 3))

            5 -> {
                val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                // Any one of the three checks marks the device as a TV. Only a non-TV device tunes
                // straight to the channel.
                val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    activity.packageManager.hasSystemFeature("android.hardware.type.television")
                if (!isTv) {
                    TvHomeActivity.tuneToChannel(programme, channel, activity)
                } else {
                    // The flag is set before the null check, so with no programme it is set and no
                    // details are shown.
                    activity.pendingRefresh = true
                    showProgrammeDetails(activity, channel, programme ?: return)
                }
            }

            // Tunes without any TV check, and the programme may be null.
            6 -> TvHomeActivity.tuneToChannel(programme, channel, activity)

            else -> {
                // With no programme, the title is "Live" and the description is null. A programme
                // missing from ProgrammeDetailCache also gives a null description.
                val title = programme?.title ?: "Live"
                val description = programme?.let { ProgrammeDetailCache.findProgramme(it.id)?.description }
                // Seconds since the epoch. The same value names the file, so 1000 gives
                // "recording_1000.ts", and is passed as both time arguments below.
                val now = System.currentTimeMillis() / 1000L
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
                }
                val fileName = "recording_$now.ts"
                val streamUrl = channel.streamUrl
                // The user agent comes from the settings of the channel's own playlist.
                val ua = activity.playlistSettings.getSettings(channel.playlistId).userAgent
                DisplayHelper.startRecording(
                    activity,
                    streamUrl,
                    ua,
                    fileName,
                    activity.nameFormatter.getName(
                        channel.playlistId, channel.streamId, channel.name,
                    ),
                    title,
                    now,
                    now,
                    ChannelHelper.recordingsDirFor(activity, channel),
                    description,
                    channel.playlistId,
                    channel.streamId,
                    0L,
                )
                Toast.makeText(activity, R.string.recording_started, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
