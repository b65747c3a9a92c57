package tv.mitalin.iptv.ui.sports

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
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
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsText

/** Job 3: the alert worker posts the reminder of a followed team's fixture, behind the entitlement and the parental policy. */
@RunWith(RobolectricTestRunner::class)
class SportsAlertsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun followArsenal() {
        // The alert rules and reminders are queued in WorkManager, which keeps the first Application
        // it was handed: it is set up again here for this test's, whose notifications are checked.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        SportsAlerts(app).toggle("team", "359")
    }

    @After
    fun signOut() {
        EntitlementManager(app).clearEntitlement()
        ParentalControl(app).savePolicy("Default", ParentalPolicy())
    }

    /** The reminder the alert schedule hands the worker for a fixture of Arsenal starting in 15 minutes. */
    private fun reminder(): SportsAlertWorker {
        val start = System.currentTimeMillis() / 1000 + 15 * 60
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
            .putInt("lead", 15)
            .build()
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() },
        )
        return SportsAlertWorker(app, params)
    }

    @Test
    fun aFollowedTeamsFixturePostsItsReminder() {
        assertEquals(ListenableWorker.Result.success(), runBlocking { reminder().doWork() })
        assertTrue("no reminder without the entitlement", notifications.isEmpty())

        TestEntitlement.grant(app)
        ParentalControl(app).savePolicy("Default", ParentalPolicy(live = false))
        runBlocking { reminder().doWork() }
        assertTrue("no reminder when live TV is blocked", notifications.isEmpty())

        ParentalControl(app).savePolicy("Default", ParentalPolicy())
        runBlocking { reminder().doWork() }
        assertEquals(1, notifications.size)
        assertEquals("Chelsea v Arsenal", shadowOf(notifications.single()).contentTitle)
    }

    @Test
    fun withAPaidAccountTeamRemindersQueueTheAlertAndItsWorkerPostsIt() {
        TestEntitlement.grant(app)
        SportsStub(SportsStub.today()).use { feed ->
            // The hub reads the day's games through the account's feed bridge: Chelsea play in ten minutes.
            val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
            feed.bridge(hub)
            hub.currentDay = SportsText.localDay(System.currentTimeMillis() / 1000 + 10 * 60, hub.preferences.timeZone)
            hub.loadFeed(false)
            val fixture = waitFor { hub.events.firstOrNull { it.id == "1003" } }

            // Chelsea's card on My Teams turns its reminders on.
            hub.renderMyTeamCard(SportsTeam("363", "Chelsea", sport = "Soccer", leagueId = "eng.1", source = "ESPN"))
            hub.myTeamsRightCol.views().first { it is TextView && it.text.toString() == "🔔 Team reminders" }.let { it.parent as View }.performClick()
            assertTrue(SportsAlerts(app).contains("team", "363"))
            val queued = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sports-alert:Default:${fixture.key}").get()
            assertEquals(1, queued.size)
            val posted = waitFor { notifications.firstOrNull() }
            assertEquals(fixture.title, shadowOf(posted).contentTitle)
        }
    }

    private fun View.views(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()
}
