/*
 * Checks programme reminders from setting to delivery. ChannelHelper.addProgrammeReminder arms an
 * AlarmManager alarm five minutes before the programme starts, and
 * IptvSettings.rescheduleReminders re-arms it with the wake-up type once the preference is set.
 * BootReceiver arms it again from the stored reminders after the alarm is gone. When fired, the
 * alarm's broadcast reaches ReminderReceiver, which posts the notification. Robolectric's alarm
 * and notification shadows record these steps, so each test can read them back without real time
 * passing.
 */
package tv.mitalin.iptv.data

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

/** Job 7: a reminder set for a programme arms an alarm whose broadcast posts the notification; boot re-arms it. */
@RunWith(RobolectricTestRunner::class)
class ProgrammeReminderTest {

    /**
     * Robolectric's application, whose alarm and notification services are shadows the tests can
     * inspect.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarms = app.getSystemService(AlarmManager::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Test
    fun reminderAlarmPostsItsNotificationAndIsReArmedAtBoot() {
        // One hour ahead in Unix seconds, so the alarm is in the future. For startUnix 1,000,000
        // the alarm is at 1,000,000,000 ms minus 300,000 ms, that is 999,700,000.
        val startUnix = System.currentTimeMillis() / 1000L + 3_600L
        val channel = Channel(7, "News One", null, "news", "one.tv", 1, "http://127.0.0.1/7.ts", playlistId = 1L)
        ChannelHelper.addProgrammeReminder(app, channel, EpgTimelineProgramme(1L, "one.tv", "Evening News", startUnix, startUnix + 1_800L), 0L)

        val alarm = shadowOf(alarms).peekNextScheduledAlarm()
        assertNotNull(alarm)
        // The alarm fires the lead time (five minutes) before the start.
        assertEquals(startUnix * 1000L - 5 * 60_000L, alarm!!.triggerAtTime)

        // After a reboot the alarms are gone; the boot broadcast arms them again from the store.
        alarms.cancel(alarm.operation!!)
        assertNull(shadowOf(alarms).peekNextScheduledAlarm())
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val rearmed = shadowOf(alarms).peekNextScheduledAlarm()
        assertEquals(startUnix * 1000L - 5 * 60_000L, rearmed?.triggerAtTime)

        // Sending the operation delivers the reminder broadcast; idling the main looper lets the
        // receiver run and post.
        rearmed!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals("Evening News", shadowOf(posted).contentTitle.toString())
        // The text joins "Starting now on " with the channel's name.
        assertEquals("Starting now on News One", shadowOf(posted).contentText.toString())
    }

    @Test
    fun reminderAlarmWakesTheDeviceOnlyWhenSetTo() {
        val startUnix = System.currentTimeMillis() / 1000L + 3_600L
        val channel = Channel(7, "News One", null, "news", "one.tv", 1, "http://127.0.0.1/7.ts", playlistId = 1L)
        ChannelHelper.addProgrammeReminder(app, channel, EpgTimelineProgramme(1L, "one.tv", "Evening News", startUnix, startUnix + 1_800L), 0L)
        // By default the alarm is RTC, which does not wake a sleeping device.
        assertEquals(AlarmManager.RTC, shadowOf(alarms).peekNextScheduledAlarm()!!.type)

        ReminderPrefs(app).prefs.edit().putBoolean("reminder_wake_from_sleep", true).apply()
        // The preference only takes effect once the reminders are rescheduled.
        IptvSettings.rescheduleReminders(app)
        assertEquals(AlarmManager.RTC_WAKEUP, shadowOf(alarms).peekNextScheduledAlarm()!!.type)
    }

    @Test
    fun deliveredReminderIsNotArmedAgainWhenAnotherIsSet() {
        val startUnix = System.currentTimeMillis() / 1000L + 3_600L
        val channel = Channel(7, "News One", null, "news", "one.tv", 1, "http://127.0.0.1/7.ts", playlistId = 1L)
        ChannelHelper.addProgrammeReminder(app, channel, EpgTimelineProgramme(1L, "one.tv", "Evening News", startUnix, startUnix + 1_800L), 0L)
        // Firing the alarm and idling the looper delivers the first reminder before the second is
        // set.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()

        // The second programme starts where the first ends, 1,800 s later, so its alarm is
        // (startUnix + 1,800) × 1,000 minus 300,000 ms.
        ChannelHelper.addProgrammeReminder(app, channel, EpgTimelineProgramme(2L, "one.tv", "Late News", startUnix + 1_800L, startUnix + 3_600L), 0L)
        // Only the new reminder is armed; the one already posted is not posted a second time.
        assertEquals(listOf((startUnix + 1_800L) * 1000L - 5 * 60_000L), shadowOf(alarms).scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun broadcastWithoutTitlePostsNothing() {
        // Only the channel extra is given; with no title, nothing is posted.
        ReminderReceiver().onReceive(app, Intent("tv.mitalin.iptv.REMIND").putExtra("extra_reminder_channel", "News One"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun dismissOnlyActionHasNoTapTarget() {
        ReminderReceiver().onReceive(
            app,
            Intent("tv.mitalin.iptv.REMIND")
                .putExtra("extra_reminder_title", "Film")
                .putExtra("extra_reminder_action", 2)
        )
        val posted = shadowOf(notifications).allNotifications.single()
        assertNull(posted.contentIntent)
        assertEquals("Starting now", shadowOf(posted).contentText.toString())
    }
}
