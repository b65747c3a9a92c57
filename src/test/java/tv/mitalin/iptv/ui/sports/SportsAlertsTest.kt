/*
 * Robolectric tests of sports reminders. Most tests build SportsAlertWorker directly with
 * hand-made WorkerParameters, call doWork(), and read the posted notifications from the shadow
 * NotificationManager. The last test drives SportsHubActivity against a SportsStub feed, checking
 * that Remind me requests the notification permission, then saves and queues unique work whose
 * worker posts the reminder. Setup rebinds WorkManager to this test's Application and follows team
 * 359; teardown clears the entitlement and resets the Default parental policy.
 */
package tv.mitalin.iptv.ui.sports

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.ProgressUpdater
import androidx.work.ForegroundUpdater
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.sports.SportsAlertWorker
import tv.mitalin.iptv.data.sports.SportsAlerts
import tv.mitalin.iptv.data.sports.SportsText

/** Job 3: the alert worker posts the reminder of a followed team's fixture, behind the entitlement and the parental policy; an event's reminder asks for the notification permission first. */
@RunWith(RobolectricTestRunner::class)
class SportsAlertsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read returns the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun followArsenal() {
        // The alert rules and reminders are queued in WorkManager, which keeps the first Application
        // it was handed: it is set up again here for this test's, whose notifications are checked.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        // Team 359 is the away side in the reminder() input, which makes that fixture one of a
        // followed team.
        SportsAlerts(app).toggle("team", "359")
    }

    @After
    fun signOut() {
        EntitlementManager(app).clearEntitlement()
        ParentalControl(app).savePolicy("Default", ParentalPolicy())
    }

    /** The reminder the alert schedule hands the worker for a fixture of Arsenal starting in 15 minutes. */
    private fun reminder(start: Long = System.currentTimeMillis() / 1000 + 15 * 60, lead: Int = 15): SportsAlertWorker {
        // Start is in Unix seconds, 15 minutes from now by default; lead is the reminder's lead
        // time in minutes.
        val input = Data.Builder()
            .putString("profile", "Default")
            .putString("key", "ESPN:1003")
            .putString("title", "Chelsea v Arsenal")
            .putLong("start", start)
            .putString("home", "363")
            .putString("away", "359")
            .putString("home_name", "Chelsea")
            .putString("away_name", "Arsenal")
            .putString("sport", "Soccer")
            .putString("league", "eng.1")
            .putInt("lead", lead)
            .build()
        val executor = Executors.newSingleThreadExecutor()
        // Run attempt 1 and generation 0 on a single-thread executor. The progress and foreground
        // updaters hand back unset futures.
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() },
        )
        return SportsAlertWorker(app, params)
    }

    @Test
    fun aFollowedTeamsFixturePostsItsReminder() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The worker reports success even when it posts nothing because the account has no
        // entitlement.
        assertEquals(ListenableWorker.Result.success(), runBlocking { reminder().doWork() })
        assertTrue("no reminder without the entitlement", notifications.isEmpty())

        TestEntitlement.grant(app)
        // With the entitlement granted, a policy that blocks live TV still suppresses the
        // reminder.
        ParentalControl(app).savePolicy("Default", ParentalPolicy(live = false))
        runBlocking { reminder().doWork() }
        assertTrue("no reminder when live TV is blocked", notifications.isEmpty())

        ParentalControl(app).savePolicy("Default", ParentalPolicy())
        runBlocking { reminder().doWork() }
        // Only with the entitlement and the default policy does exactly one notification appear,
        // titled with the fixture.
        assertEquals(1, notifications.size)
        assertEquals("Chelsea v Arsenal", shadowOf(notifications.single()).contentTitle)
    }

    @Test
    fun aReminderWithNoLeadTimeThatRunsJustAfterKickOffSaysStartingShortly() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestEntitlement.grant(app)
        // With a lead of 0 the work is due at kick-off itself, and runs a moment after it.
        runBlocking { reminder(start = System.currentTimeMillis() / 1000 - 1, lead = 0).doWork() }
        assertEquals(listOf("Starting shortly"), notifications.map { shadowOf(it).contentText.toString() })
    }

    @Test
    fun withAPaidAccountAnEventsReminderAsksForNotificationsAndOnceAllowedItsWorkerPostsIt() {
        TestEntitlement.grant(app)
        SportsStub(SportsStub.today()).use { feed ->
            // The hub reads the day's games through the account's feed bridge: Chelsea play in ten minutes.
            val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
            feed.bridge(hub)
            // The day is taken from the time ten minutes from now, in the hub's own time zone, so
            // the loaded day is the one holding the fixture even close to midnight.
            hub.currentDay = SportsText.localDay(System.currentTimeMillis() / 1000 + 10 * 60, hub.preferences.timeZone)
            hub.loadFeed(false)
            val fixture = waitFor { hub.events.firstOrNull { it.id == "1003" } }

            // Remind me on the match's page asks for the notification permission before it saves anything.
            hub.openEventActions(fixture)
            // The dialog's views are walked to find the Remind me label by its exact text.
            val remind = hub.dialog!!.window!!.decorView.views().first { it is TextView && it.text.toString() == "🔔 Remind me" } as TextView
            remind.performClick()
            val request = shadowOf(hub).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // The permission is only requested at this point; no reminder is stored yet.
            assertFalse(SportsAlerts(app).contains("event", fixture.key))

            // The user taps Allow: the reminder is saved and queued.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // Delivers the grant back under the request code that was recorded.
            hub.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            assertEquals("🔔 Reminder set", remind.text.toString())
            // The unique work name is sports-alert:<profile>:<event key>.
            val queued = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sports-alert:Default:${fixture.key}").get()
            assertEquals(1, queued.size)
            // The queued worker runs on the executor configured in setup, so the test waits for
            // its notification.
            val posted = waitFor { notifications.firstOrNull() }
            assertEquals(fixture.title, shadowOf(posted).contentTitle)
        }
    }

    /**
     * Returns this view followed by all its descendants, depth-first.
     */
    private fun View.views(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()
}
