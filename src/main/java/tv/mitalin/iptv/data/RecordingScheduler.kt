/*
 * Schedules and cancels the alarms that start and stop recordings. scheduleRecording builds a
 * start broadcast and a stop broadcast for RecordingAlarmReceiver, each keyed by the recording id
 * in its data URI. It arms both through scheduleAlarm, which uses exact alarms when they are
 * allowed and inexact ones otherwise. cancelRecording rebuilds the same intents so it can cancel
 * them. rescheduleRecordings prunes old stored recordings and re-arms upcoming ones.
 */
package tv.mitalin.iptv.data

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.atomic.AtomicLong
import tv.mitalin.iptv.R

object RecordingScheduler {

    /**
     * Last id handed out. It starts at zero, so the first id is the current time in milliseconds.
     */
    private val recordingIdSource = AtomicLong(0L)

    fun nextRecordingId(): Long {
        // Takes the larger of the previous id plus one and the clock, so ids keep rising within
        // one millisecond or after the clock goes back. For example, a previous id of 1000 with
        // the clock at 1000 gives 1001.
        return recordingIdSource.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }
    }

    /**
     * Does nothing below Android 12 or when exact alarms are already allowed. Otherwise it asks
     * the user and, on consent, opens this package's exact alarm setting.
     */
    fun promptExactAlarmPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val alarmManager = activity.getSystemService(AlarmManager::class.java)
        if (alarmManager.canScheduleExactAlarms()) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.exact_alarm_permission)
            .setPositiveButton(R.string.allow) { _, _ ->
                activity.startActivity(Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:${activity.packageName}")
                ))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun scheduleAlarm(context: Context, unixSeconds: Long, intent: PendingIntent) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // RTC_WAKEUP takes wall-clock milliseconds, so 60 s becomes 60,000 ms.
        val triggerMillis = unixSeconds * 1000L
        // From Android 12, exact alarms need permission. Without it the alarm is set inexactly and
        // may fire late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, intent)
            return
        }
        // setExactAndAllowWhileIdle can still throw SecurityException, and the catch keeps the
        // alarm from being lost.
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, intent)
        } catch (_: SecurityException) {
            // Fall back to an inexact alarm.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, intent)
        }
    }

    fun scheduleRecording(context: Context, recording: ScheduledRecording) {
        // A recording without a stream URL gets no alarms.
        val url = recording.streamUrl ?: return
        val recordingId = recording.id
        // The file name joins the start time and the id, so start 100 with id 7 gives
        // recording_100_7.ts.
        val startIntent = recordingIntent(context, "tv.mitalin.iptv.RECORDING_START", recordingId)
            .putExtra("extra_recording_url", url)
            .putExtra("extra_recording_user_agent", recording.userAgent ?: "")
            .putExtra(
                "extra_recording_file",
                "recording_${recording.startUnix}_${recordingId}.ts"
            )
            .putExtra("extra_recording_channel", recording.channelName)
            .putExtra("extra_recording_title", recording.title)
            .putExtra("extra_recording_start_unix", recording.startUnix)
            .putExtra("extra_recording_end_unix", recording.stopUnix)
            .putExtra("extra_recording_playlist_id", recording.playlistId)
            .putExtra("extra_recording_stream_id", recording.streamId)
        val stopIntent = recordingIntent(context, "tv.mitalin.iptv.RECORDING_STOP", recordingId)
        // Both PendingIntents use request code 0 but differ by action and data URI, so they do not
        // replace each other. FLAG_UPDATE_CURRENT refreshes the extras when a recording is
        // scheduled again.
        scheduleAlarm(
            context,
            recording.stopUnix,
            PendingIntent.getBroadcast(
                context,
                0,
                stopIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        scheduleAlarm(
            context,
            recording.startUnix,
            PendingIntent.getBroadcast(
                context,
                0,
                startIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }

    /**
     * Records [programme]'s title on [channel] as a series: stores the series recording (or takes
     * the one already there) and schedules this airing under its id. Returns the message to show.
     */
    suspend fun scheduleSeriesRecording(
        context: Context,
        channel: tv.mitalin.iptv.data.model.Channel,
        programme: tv.mitalin.iptv.data.db.EpgTimelineProgramme,
    ): Int = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Reuses the stored series recording for this channel and title. Only when there is none
        // is a new one created and saved, with a fresh id, zero offset, and the channel's tvg id
        // or else the programme's.
        val series = ChannelHelper.findSeriesRecording(context, channel, programme.title)
            ?: SeriesRecording(
                id = nextRecordingId(),
                playlistId = channel.playlistId,
                streamId = channel.streamId,
                guideChannelId = channel.tvgId ?: programme.channelTvgId,
                title = programme.title,
                offsetSeconds = 0L,
                channelName = ChannelHelper.displayName(context, channel),
            ).also { ChannelHelper.saveSeriesRecording(context, it) }
        ChannelHelper.scheduleRecordingFor(context, channel, programme, series.id)
    }

    /** Removes the recording and cancels its start and stop alarms. */
    fun cancelRecording(context: Context, recording: ScheduledRecording) {
        val recordingId = recording.id
        val store = RecordingStore(context)
        // The stored entry is removed before any alarm is touched.
        store.removeScheduled(recordingId)
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        listOf(
            recording.startUnix to "tv.mitalin.iptv.RECORDING_START",
            recording.stopUnix to "tv.mitalin.iptv.RECORDING_STOP"
        ).forEach { (unix, action) ->
                // Match the PendingIntent the alarm was created with.
                val pendingIntent = if (recording.programmeStartUnix == 0L) {
                    // When programmeStartUnix is 0, the lookup uses the time cut to Int as the
                    // request code, with an intent that has only the action and no data URI.
                    PendingIntent.getBroadcast(
                        context,
                        unix.toInt(),
                        Intent(context, RecordingAlarmReceiver::class.java).setAction(action),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                } else {
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        recordingIntent(context, action, recordingId),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
                // Cancelling the PendingIntent as well as the alarm means a later getBroadcast
                // builds a fresh one.
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
                // The id-keyed form is also cancelled here, which covers alarms armed by
                // scheduleRecording.
                if (recording.programmeStartUnix == 0L) {
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        recordingIntent(context, action, recordingId),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    ).also { alarmManager.cancel(it); it.cancel() }
                }
            }
    }

    /**
     * Drops recordings that ended over 30 days ago and re-arms the alarms of upcoming ones.
     */
    fun rescheduleRecordings(context: Context) {
        val now = System.currentTimeMillis() / 1000
        RecordingStore(context).loadScheduled().forEach { recording ->
            when {
                // Ended more than 30 days (2,592,000 s) ago, so it is removed along with its
                // alarms.
                recording.stopUnix < now - 86_400 * 30 -> cancelRecording(context, recording)
                // Not yet ended, has a URL, and is not being recorded now, so its alarms are
                // re-armed. Recordings that fit neither case are left as they are.
                recording.stopUnix > now && recording.streamUrl != null &&
                    recording.id != RecordingService.activeRecordingId -> scheduleRecording(context, recording)
            }
        }
    }

    /** Intent that identifies the alarm of one recording. */
    private fun recordingIntent(context: Context, action: String, recordingId: Long): Intent =
        Intent(context, RecordingAlarmReceiver::class.java)
            .setAction(action)
            .setData(Uri.parse("recording-alarm:$recordingId"))
            .putExtra("extra_recording_id", recordingId)
}
