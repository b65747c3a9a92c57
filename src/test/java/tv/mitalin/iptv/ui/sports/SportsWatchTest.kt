/*
 * Checks how a sports fixture meets the user's guide and channels. SportsEventMatcher and
 * SportsBroadcastPolicy are called directly with one fixed live fixture and a channel built with
 * or without archive days. The other tests drive SportsHubActivity's event page through
 * Robolectric. The where-to-watch part of that page depends on the entitlement:
 * TestEntitlement.grant turns it on inside a test, and the @After hook clears it again. Tests that
 * use the database first clear every table and call LiveTestSupport.forgetEarlierApp, then build a
 * playlist on PanelStub so the page has real channels to list.
 */
package tv.mitalin.iptv.ui.sports

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsBroadcast
import tv.mitalin.iptv.data.sports.SportsBroadcastPolicy
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsEventMatcher
import tv.mitalin.iptv.data.sports.SportsStatus
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.data.sports.SportsWatchKind
import tv.mitalin.iptv.data.sports.SportsWatchService
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.ui.player.PlayerActivity

/** Job 2: the guide's programmes are matched to a fixture; catch-up needs the archive and the entitlement. */
@RunWith(RobolectricTestRunner::class)
class SportsWatchTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A fixed clock in Unix seconds, used by the tests that call the matcher and policy directly,
     * so their time windows never depend on the wall clock.
     */
    private val now = 1_777_730_400L
    /**
     * The fixture is LIVE and kicked off 30 minutes (1800 s) before now; the hub tests that run on
     * the real clock copy it with a new startUnix instead.
     */
    private val fixture = SportsEvent(
        id = "1002", title = "Manchester United v Arsenal", sport = "Soccer", league = "Premier League",
        leagueId = "eng.1", date = "2026-05-02", startUnix = now - 30 * 60, home = "Manchester United",
        away = "Arsenal", homeId = "360", awayId = "359", homeScore = "0", awayScore = "1",
        status = SportsStatus.LIVE, statusText = "55'", source = "ESPN",
    )
    /**
     * tvArchive is 1 only when archiveDays > 0, so channel(0) has no archive and channel(7) keeps
     * seven days; its tvg id "sports.one" is the one the guide programme below uses.
     */
    private fun channel(archiveDays: Int) = Channel(
        7, "Sports One HD", null, "sport", "sports.one", 1, "http://127.0.0.1/live/7.ts",
        tvArchive = if (archiveDays > 0) 1 else 0, tvArchiveDuration = archiveDays,
    )

    /** The service keeps the first Application it was handed and its matches; each test starts with a fresh one. */
    @Before
    fun forgetEarlierMatches() = SportsWatchService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * Undoes TestEntitlement.grant, so the next test opens the event page without the premium
     * section again.
     */
    @After
    fun signOut() = EntitlementManager(app).clearEntitlement()

    @Test
    fun theGuideProgrammeOfTheFixtureIsItsLiveChannel() {
        // The programme runs from 45 minutes before now to 75 minutes after, so now falls inside
        // it; its title puts a league prefix before the fixture's title.
        val live = EpgTimelineProgramme(1, "sports.one", "Premier League: Manchester United v Arsenal", now - 45 * 60, now + 75 * 60)
        // A title that only contains the fixture's title after a prefix still counts as a match.
        assertTrue(SportsEventMatcher.matches(fixture, live.title))
        assertFalse(SportsEventMatcher.matches(fixture, "Chelsea v Liverpool"))
        // A live fixture with now inside the programme classifies as LIVE even on a channel with
        // no archive.
        assertEquals(SportsWatchKind.LIVE, SportsEventMatcher.classify(fixture, channel(0), live, now))

        // Once over, the broadcast is catch-up only on a channel with an archive.
        val later = now + 3 * 60 * 60
        // Three hours later the programme, which ended at now + 75 min, lies in the past: a
        // finished fixture on a channel with seven archive days is CATCHUP.
        assertEquals(SportsWatchKind.CATCHUP, SportsEventMatcher.classify(fixture.copy(status = SportsStatus.FINISHED), channel(7), live, later))
        // The same past programme on a channel with no archive gives null, so there is no way to
        // watch it.
        assertNull(SportsEventMatcher.classify(fixture.copy(status = SportsStatus.FINISHED), channel(0), live, later))
    }

    @Test
    fun whereToWatchOnTheEventPageStaysBehindTheEntitlement() {
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        hub.openEvent(fixture, fixture.date)
        // Without an entitlement, the page's visible texts include the premium notice.
        assertTrue(hub.dialog!!.texts().contains("Where to watch needs a premium account."))
        hub.dialog!!.dismiss()

        TestEntitlement.grant(app)
        hub.openEvent(fixture, fixture.date)
        val page = hub.dialog!!
        assertTrue(page.isShowing)
        // With the entitlement, the page starts the guide lookup; the test checks only this first
        // state, not its outcome.
        assertTrue(page.texts().contains("Checking your guide..."))
        assertFalse(page.texts().contains("Where to watch needs a premium account."))
    }

    @Test
    fun withAPaidAccountWhereToWatchListsTheMatchingChannelAndPlaysIt() {
        // Clears the tables first, so channels or programmes from an earlier test cannot join the
        // match list.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        LiveTestSupport.forgetEarlierApp()
        TestEntitlement.grant(app)
        // Both `use` blocks close the feed and then the panel even when an assertion fails;
        // SportsStub.close also empties TheSportsDbProvider's shared cache.
        PanelStub().use { panel ->
            SportsStub(SportsStub.today()).use { feed ->
                // The user's playlist, whose guide shows the live match on Channel One.
                LiveTestSupport.fillPanel(panel)
                LiveTestSupport.addPlaylist(app, panel)
                // Uses the wall clock because SportsStub.today() places the live fixture 30
                // minutes before the real now.
                val nowUnix = System.currentTimeMillis() / 1000
                runBlocking(Dispatchers.IO) {
                    // The programme covers from 40 minutes before now to 80 minutes after, under
                    // tvg id "one.tv", so it is on air while the fixture is live.
                    AppDatabase.getInstance(app).epgDao().insertAll(listOf(EpgProgrammeEntity(
                        channelTvgId = "one.tv", title = "Premier League: Manchester United v Arsenal", description = "",
                        startUnix = nowUnix - 40 * 60, endUnix = nowUnix + 80 * 60,
                    )))
                }
                // The hub reads the day's games through the account's feed bridge.
                val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
                // Must run after setup, which provides the signed-in session whose token bridge
                // reads, and before loadFeed, so the first load goes through the swapped provider.
                feed.bridge(hub)
                // The day of the live kick-off in the hub's time zone: at 00:10 local, a kick-off
                // 30 minutes earlier falls on the previous day, and that is the day loaded.
                hub.currentDay = SportsText.localDay(nowUnix - 30 * 60, hub.preferences.timeZone)
                hub.loadFeed(false)
                // waitFor idles the main looper up to 500 times, 20 ms apart, until fixture 1002
                // is among the loaded events.
                val match = waitFor { hub.events.firstOrNull { it.id == "1002" } }

                hub.openEventActions(match)
                val page = hub.dialog!!
                // The channel name is a TextView inside its row; clickableParent climbs to the
                // clickable row, which gets the click.
                waitFor { page.views().firstOrNull { it is TextView && it.text.toString() == "Channel One" } }.clickableParent().performClick()
                // nextStartedActivity stays null until the click has started the player, so
                // waitFor keeps polling.
                val intent = waitFor { shadowOf(hub).nextStartedActivity }
                assertEquals(PlayerActivity::class.java.name, intent.component?.className)
                assertEquals("Channel One", intent.getStringExtra("extra_channel_name"))
                // The stream URL begins with the panel's base address.
                assertTrue(intent.getStringExtra("extra_stream_url")!!.startsWith(panel.base))
            }
        }
    }

    @Test
    fun searchAllChannelsFindsTheFixturesChannelAndItsBroadcasterAndThePickedChannelStays() {
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        LiveTestSupport.forgetEarlierApp()
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        PanelStub().use { panel ->
            LiveTestSupport.fillPanel(panel)
            // These two channels have tvg ids with no guide programme: one is named after the
            // fixture, the other after its broadcaster hint.
            panel.write("live/Sports/Manchester United v Arsenal [mua.tv].ts", "live fixture")
            panel.write("live/Sports/Sky Sports Premier League [sky.tv].ts", "live sky")
            LiveTestSupport.addPlaylist(app, panel)
            // The kick-off moves to 30 minutes before real now; the broadcast hint gives a
            // broadcaster name and a region.
            val match = fixture.copy(startUnix = System.currentTimeMillis() / 1000 - 30 * 60, broadcastHints = listOf(SportsBroadcast("Sky Sports", "UK")))
            val playlists = runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).playlistDao().getAllOrdered() }
            // No guide programme names the match; searching all channels finds the one named after
            // it and, as might be on, its broadcaster's.
            assertTrue(runBlocking { SportsWatchService.get(app).find(match, playlists, true) }.isEmpty())
            // With the last argument true the result was empty; with false both channels come
            // back.
            val all = runBlocking { SportsWatchService.get(app).find(match, playlists, false) }
            // Compared as a set, so the order of the results does not matter.
            assertEquals(setOf("Manchester United v Arsenal", "Sky Sports Premier League"), all.map { it.channel.name }.toSet())
            assertEquals("MIGHT BE ON", all.single { it.channel.name == "Sky Sports Premier League" }.confidenceBadge())

            // On the event page the row stays after the guide's pass, and a click lists both.
            val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
            hub.openEvent(match, match.date)
            // Waits until the guide pass has finished and reports no automatic match.
            waitFor { hub.dialog!!.texts().firstOrNull { it.startsWith("No automatic EPG match") } }
            val search = hub.dialog!!.views().first { it is TextView && it.text.toString() == "Search all channels" }.clickableParent()
            // The search row is still visible after that pass.
            assertEquals(View.VISIBLE, search.visibility)
            search.performClick()
            waitFor { hub.dialog!!.texts().firstOrNull { it == "Sky Sports Premier League" } }
            assertTrue(hub.dialog!!.texts().contains("MIGHT BE ON"))
            // Once the channel named after the fixture is listed, two visible texts equal the
            // fixture's title.
            assertEquals(2, hub.dialog!!.texts().count { it == "Manchester United v Arsenal" })
            hub.dialog!!.dismiss()

            // The channel the user picked shows as theirs when the event is opened again.
            hub.preferences.setManualChannelOverride(match.key, channel(0))
            // Reopens after a manual channel is stored under match.key; the page labels it as the
            // user's own.
            hub.openEvent(match, match.date)
            val again = hub.dialog!!
            waitFor { again.texts().firstOrNull { it.endsWith("YOUR CHANNEL") } }
        }
    }

    @Test
    fun aChannelNamedWithTheFixturesDayAndMonthButNoYearIsItsLiveChannel() {
        // The name gives the day as "2 May" and the kick-off in UTC; the year comes from the fixture's day.
        val named = channel(0).copy(name = "Manchester United v Arsenal 2 May 13:30 UTC")
        // Both the window and the named option are judged in UTC at the fixed now.
        val window = SportsBroadcastPolicy.window(fixture, null, TimeZone.getTimeZone("UTC"), now)
        // named reads the day and month plus a UTC kick-off from the channel name and takes the
        // year from the fixture's day, so a name with no year still fits the window.
        val option = SportsBroadcastPolicy.named(fixture, named, window, TimeZone.getTimeZone("UTC"), now)
        assertEquals(SportsWatchKind.LIVE, option?.kind)
    }

    /**
     * Walks up through the parents until it reaches a clickable view; a view that is already
     * clickable returns itself.
     */
    private fun View.clickableParent(): View = if (isClickable) this else (parent as View).clickableParent()

    /**
     * Collects every view under the dialog's decor view in pre-order, hidden ones included; used
     * to find rows to click.
     */
    private fun android.app.Dialog.views(): List<View> {
        val found = ArrayList<View>()
        fun walk(view: View) {
            found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        // Needs a dialog that has a window, so it can only be called on a page that has been
        // opened.
        walk(window!!.decorView)
        return found
    }

    /**
     * Unlike views(), keeps only the text of TextViews whose own visibility is VISIBLE, so hidden
     * notices do not count.
     */
    private fun android.app.Dialog.texts(): List<String> {
        val found = ArrayList<String>()
        fun walk(view: View) {
            if (view is TextView && view.visibility == View.VISIBLE) found += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(window!!.decorView)
        return found
    }
}
