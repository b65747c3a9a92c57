/*
 * Drives the sports hub end to end under Robolectric. The providers are called directly against a
 * SportsStub feed, and SportsHubActivity is steered through its tabs, dialogs, settings panel, day
 * picker and D-pad focus to check what reaches the screen. startFeed builds a fresh stub and two
 * providers before each test, and stopFeed closes the stub after it. Paid tests grant the
 * entitlement and turn cloud sync off first, then clear the entitlement at the end. Many tests
 * rewrite the stub's events.json in place to move kickoffs, dates or scores, reload the hub, and
 * poll with waitFor because the hub's loads finish later on the main looper.
 */
package tv.mitalin.iptv.ui.sports

import android.content.Context
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.sports.hub.ScoreFlash
import app.sports.hub.SportsRail
import app.sports.hub.SportsRailView
import java.io.File
import java.util.Date
import java.util.TimeZone
import java.time.Duration
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.sports.hub.SportsEventViewHolder
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerGlobal
import org.robolectric.util.ReflectionHelpers
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.sports.SportsCountryFlags
import tv.mitalin.iptv.data.sports.SportsEventFormat
import tv.mitalin.iptv.data.sports.SportsParticipantResult
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.data.sports.SportsZoneLabels
import tv.mitalin.iptv.data.sports.SportsEvent

import tv.mitalin.iptv.data.sports.EspnSportsProvider
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsPreferences
import tv.mitalin.iptv.data.sports.SportsStatus
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.TheSportsDbProvider

/** Job 1: the hub's fixtures, live scores, standings and teams come from the feed; a team or league is followed. */
@RunWith(RobolectricTestRunner::class)
class SportsHubTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Replaced before every test, so each test edits its own events.json without touching the
     * others.
     */
    private lateinit var stub: SportsStub
    private lateinit var espn: EspnSportsProvider
    private lateinit var tsdb: TheSportsDbProvider

    @Before
    fun startFeed() {
        stub = SportsStub()
        // The provider gets the stub's base for both its site path and its search path, so every
        // fixture, team and search call below is answered from the stub.
        espn = EspnSportsProvider(OkHttpClient(), "${stub.base}/apis/site/v2/sports", "${stub.base}/apis/search/v2")
        // The second provider reads from the stub's root; it supplies the standings asserted
        // below.
        tsdb = TheSportsDbProvider("123", OkHttpClient(), stub.base.toHttpUrl())
    }

    @After
    fun stopFeed() = stub.close()

    @Test
    fun fixturesScoresStandingsAndTeamsComeFromTheFeed() = runBlocking {
        // Only 1002 and 1003 are on SportsStub.DAY; 1001 began the evening before, so the day's
        // soccer list leaves it out.
        val fixtures = espn.events(SportsStub.DAY, "Soccer", null)
        assertEquals(listOf("1002", "1003"), fixtures.map { it.id }.sorted())
        // single also proves there is exactly one live fixture among the two.
        val live = fixtures.single { it.status == SportsStatus.LIVE }
        assertEquals("Manchester United", live.home)
        assertEquals("0", live.homeScore)
        assertEquals("1", live.awayScore)
        assertEquals("Premier League", live.league)

        // The table counts the finished fixture only: Arsenal won it 2-1.
        val table = tsdb.standings("eng.1")
        assertEquals("Arsenal", table.first().team)
        assertEquals("3", table.first().points)
        assertEquals("Chelsea", table.last().team)

        val teams = espn.teams(SportsLeague("eng.1", "Premier League", "Soccer"))
        assertEquals(setOf("Arsenal", "Chelsea", "Manchester United"), teams.map { it.name }.toSet())
        // The partial query "arse" must match Arsenal alone among the three teams of the league.
        assertEquals(listOf("Arsenal"), espn.searchTeams("arse").map { it.name })
    }

    @Test
    fun followingATeamFromTheFollowHubAndALeagueFromItsPage() {
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        // Events are set directly, so the follow dialog has one team pair playing today without
        // waiting on a feed load.
        hub.events = listOf(
            SportsEvent(
                id = "1003", title = "Arsenal v Chelsea", sport = "Soccer", league = "Premier League", leagueId = "eng.1",
                date = SportsStub.DAY, startUnix = System.currentTimeMillis() / 1000 + 3_600, home = "Arsenal", away = "Chelsea",
                homeId = "359", awayId = "363", homeScore = null, awayScore = null, status = SportsStatus.SCHEDULED,
                statusText = "", source = "ESPN",
            ),
        )
        // The follow hub lists the teams playing today; the star after a team's name follows it.
        hub.showFollowDialog("Teams")
        val followHub = hub.dialog!!
        // The star is the first "☆" after the text "Arsenal" in tree order, so it belongs to
        // Arsenal's row and not to another team's.
        val star = waitFor(250) { followHub.texts().dropWhile { it.text.toString() != "Arsenal" }.firstOrNull { it.text.toString() == "☆" } }
        star.performClick()
        // The follow is stored under the team id 359, not the name, and the same view's glyph must
        // flip to ★ without a rebuild.
        assertTrue(SportsPreferences(app).follows("359"))
        assertEquals("★", star.text.toString())
        assertTrue(followHub.texts().any { it.text.toString() == "Following Arsenal" })
        followHub.dismiss()
        // Once the dialog is dismissed, renderMyTeams redraws the column; the assert only needs
        // more than one child there.
        hub.renderMyTeams()
        assertTrue(hub.myTeamsLeftCol!!.childCount > 1)

        // The league page follows its league.
        hub.showLeague(SportsLeague("eng.1", "Premier League", "Soccer"))
        // The league page's button stores the league by its id, eng.1.
        hub.dialog!!.texts().first { it.text.toString() == "☆ Follow league" }.performClick()
        assertTrue("eng.1" in SportsPreferences(app).followedLeagueIds())
    }

    @Test
    fun anEventCardWithAScoreNamesBothSides() {
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        val live = SportsEvent(
            id = "1002", title = "Arsenal v Chelsea", sport = "Soccer", league = "Premier League", leagueId = "eng.1",
            date = SportsStub.DAY, startUnix = null, home = "Arsenal", away = "Chelsea", homeId = "359", awayId = "363",
            homeScore = "2", awayScore = "1", status = SportsStatus.LIVE, statusText = "", displayClock = "34'",
        )
        // The holder is bound with a bare LinearLayout as parent; child 1 of its layout is the
        // line with the teams and the score.
        val card = SportsEventViewHolder(hub, LinearLayout(hub)).apply { bind(live, SportsStub.DAY) }
        // Home side first, with two spaces on each side of "score : score": "Arsenal" + "  2 : 1
        // " + "Chelsea".
        assertEquals("Arsenal  2 : 1  Chelsea", (card.layout.getChildAt(1) as TextView).text.toString())
        // Cricket gives a line a side: the card's team code, then its score.
        card.bind(live.copy(sport = "Cricket", home = "India", away = "Australia", homeScore = "145/6", awayScore = "120"), SportsStub.DAY)
        // In cricket the card gives each side a line: India becomes IND and Australia becomes AUS,
        // each followed by its score string unchanged, so "145/6" and "120".
        assertEquals("IND  145/6\nAUS  120", (card.layout.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun hideScoresThenBackShowsTheCardsAgainWithoutTheScore() = paidHubShowingTheLiveScore { hub, _ ->
        hub.buildSettingsPanel()
        // Hiding the scores opens no new list. Going back must show the cards again with "v" in
        // place of "0 : 1".
        hub.panel.findText("Hide scores").performClick()
        hub.onBackPressed()
        waitFor { hub.list.takeIf { it.visibility == View.VISIBLE }?.texts()?.firstOrNull { it == "Manchester United v Arsenal" } }
    }

    @Test
    fun aFeedCacheResetReadsTheNewScoreWithinTheCachesTwoMinutes() = paidHubShowingTheLiveScore { hub, feed ->
        val events = File(feed.dir, "events.json")
        // The match text includes ,"clock", so only an away score of 1 placed directly before a
        // clock field changes, and that one becomes 2.
        events.writeText(events.readText().replace("\"awayScore\":\"1\",\"clock\"", "\"awayScore\":\"2\",\"clock\""))
        // Without this reset the cached copy would keep the score at 0 : 1 until the cache's two
        // minutes had run out.
        hub.resetFeedCache()
        waitFor { hub.list.texts().firstOrNull { it == "Manchester United  0 : 2  Arsenal" } }
    }

    @Test
    fun aDayPickedFromTheDayListOnHighlightsShowsThatDaysHighlights() {
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        // Yesterday in the device's default zone; every 2026-05-01 date in the feed is moved to
        // it, so its finished match falls on that day.
        val yesterday = SportsText.addDays(SportsText.localDay(System.currentTimeMillis() / 1000, TimeZone.getDefault()), -1)
        SportsStub(SportsStub.EVENTS.replace("2026-05-01", yesterday)).use { feed ->
            val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
            feed.bridge(hub)
            hub.switchTab("Highlights")
            hub.openMatchDayPicker()
            // The list's first day is yesterday, whose finished match has a video.
            hub.panel.views().first { it is TextView && it.isClickable }.performClick()
            // The highlight caption uses "vs" and a league suffix, unlike a game card's "v". The
            // panel's scroll must be visible for the match to count.
            waitFor { hub.panel.takeIf { hub.panelScroll.visibility == View.VISIBLE }?.texts()?.firstOrNull { it == "Arsenal vs Chelsea · Premier League" } }
        }
        EntitlementManager(app).clearEntitlement()
    }

    @Test
    fun yesterdayPickedFromTheDayListOnGamesListsYesterdaysFinishedGame() {
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        val yesterday = SportsText.addDays(SportsText.localDay(System.currentTimeMillis() / 1000, TimeZone.getDefault()), -1)
        // Only 1001's kickoff is moved, to noon UTC yesterday; its final score stays as the feed
        // gives it.
        SportsStub(SportsStub.EVENTS.replace("2026-05-01T18:30Z", "${yesterday}T12:00Z")).use { feed ->
            val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
            feed.bridge(hub)
            hub.openMatchDayPicker()
            // The list's first day is yesterday: its finished match is listed with the final score.
            hub.panel.views().first { it is TextView && it.isClickable }.performClick()
            // The finished game's card on the Games list reads home, score, away.
            waitFor { hub.list.texts().firstOrNull { it == "Arsenal  2 : 1  Chelsea" } }
        }
        EntitlementManager(app).clearEntitlement()
    }

    @Test
    fun aFreeUsersSearchShowsThePremiumUpsellInView() {
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        // Opens the search as a dialog, which ShadowDialog reports as the latest one.
        hub.buildSearchPane(false)
        val search = ShadowDialog.getLatestDialog()
        // findText throws if the hint is missing, so this line is itself the check.
        search.window!!.decorView.findText("Type at least two letters.")
        (search.window!!.decorView.views().first { it is EditText } as EditText).setText("Arsenal")
        // Advances the main looper 400 ms so that anything posted after the text change has run
        // before the next dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val upsell = ShadowDialog.getLatestDialog()
        // An identity check: the upsell must be a new dialog, still showing, not the search dialog
        // itself.
        assertTrue(upsell !== search && upsell.isShowing)
        assertTrue(upsell.window!!.decorView.texts().contains("Sports hub is part of Premium. Redeem a licence code to unlock it."))
    }

    @Test
    fun theSettingsOpenTheSportsShownPanelAndTheTimeZonePicker() {
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        // Two sports in the events, so Sports shown offers a box for each.
        hub.events = listOf(fixture("Soccer"), fixture("Cricket"))
        hub.buildSettingsPanel()
        hub.panel.findText("Sports shown").performClick()
        // Labels map to their boxes. Each label is the sport's emoji, two spaces, then the name,
        // for example "⚽  Soccer".
        val boxes = hub.panel.views().filterIsInstance<CheckBox>().map { it.text.toString() to it }.toMap()
        assertTrue(boxes.containsKey("🏏  Cricket"))
        // A held OK pins the sport; unchecking it hides it.
        boxes.getValue("⚽  Soccer").performLongClick()
        assertEquals(setOf("Soccer"), hub.preferences.savedSports())
        boxes.getValue("⚽  Soccer").performClick()
        assertEquals(setOf("Soccer"), hub.preferences.hiddenSports())

        // The panel is rebuilt because the earlier click replaced its rows with the Sports shown
        // list.
        hub.buildSettingsPanel()
        // The row's text embeds the label of the zone now saved, so the lookup follows the
        // preference.
        hub.panel.findText("Time zone · ${SportsZoneLabels.label(hub.preferences.timeZone)}").performClick()
        hub.panel.findText(SportsZoneLabels.label(TimeZone.getTimeZone("Asia/Tokyo"))).performClick()
        // The choice is stored as the zone id, not as the label shown.
        assertEquals("Asia/Tokyo", hub.preferences.timeZone.id)
    }

    @Test
    fun theEventPageOpensItsVenueAndResultsPanels() {
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        // A golf event with a venue and a single leaderboard line, so both the Venue and the
        // Results rows have content.
        val golf = fixture("Golf").copy(
            venue = "Royal Troon", format = SportsEventFormat.GOLF_TOURNAMENT,
            participants = listOf(SportsParticipantResult("Rory McIlroy", "1", "-8")),
        )
        hub.openEvent(golf, SportsStub.DAY)
        // clickableParent climbs from the label to the row that takes the click.
        hub.dialog!!.window!!.decorView.findText("Venue").clickableParent().performClick()
        assertTrue(hub.panel.texts().contains("Royal Troon"))
        hub.onBackPressed()
        hub.openEvent(golf, SportsStub.DAY)
        hub.dialog!!.window!!.decorView.findText("Results").clickableParent().performClick()
        // The leaderboard's content description counts the participants, giving "1 participants"
        // for the single entry here.
        assertEquals("Leaderboard, 1 participants", hub.panel.views().single { it is RecyclerView }.contentDescription)
        EntitlementManager(app).clearEntitlement()
    }

    @Test
    fun theSportRowPicksASportGoesBackToAllAndHoldsOkForTheSportsMenu() {
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        hub.events = listOf(fixture("Soccer"), fixture("Cricket"))
        // Toggling Cricket and refreshing the navigation puts Cricket on the sport row, taking it
        // from three children to four.
        hub.preferences.toggleSport("Cricket")
        hub.refreshNavigation()
        // The feed's own load redraws the row when it ends, so each step reads the row anew.
        val row = { waitFor { (hub.cardSlots[1] as SportsRailView).takeIf { it.childCount == 4 } } }
        assertEquals(listOf("For You", "All sports", "Cricket", "All sports & top bar icons"), row().options.map { it.first })
        // Child 2 is Cricket and child 1 is All sports. All sports clears the chosen sport and
        // also leaves For You off.
        row().getChildAt(2).performClick()
        assertEquals("Cricket", hub.selectedSport)
        row().getChildAt(1).performClick()
        assertEquals(null, hub.selectedSport)
        assertFalse(hub.homeForYou)
        // A long press on a sport opens its menu in the panel.
        row().getChildAt(2).performLongClick()
        assertTrue(hub.panel.texts().contains("Remind me about this sport"))
    }

    @Test
    fun allSportsInTheSportPickerClearsTheChosenSport() {
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        hub.selectedSport = "Cricket"
        // Without a toggled sport the row has three children, and its third opens the sport picker
        // dialog.
        waitFor { (hub.cardSlots[1] as SportsRailView).takeIf { it.childCount == 3 } }.getChildAt(2).performClick()
        // The picker's title reads All sports too; its first row comes after it.
        hub.dialog!!.texts().last { it.text.toString() == "All sports" }.clickableParent().performClick()
        assertEquals(null, hub.selectedSport)
    }

    @Test
    fun aSportPickedOnTheSportRowKeepsTheChosenGamesFilter() {
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        hub.preferences.toggleSport("Cricket")
        hub.refreshNavigation()
        // Picking a sport from the row must keep the Games view where it was, with the filter on
        // "Today" and the mode on "Fixtures".
        waitFor { (hub.cardSlots[1] as SportsRailView).takeIf { it.childCount == 4 } }.getChildAt(2).performClick()
        assertEquals("Today", hub.gamesFilter)
        assertEquals("Fixtures", hub.mode)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun theSettingsPanelsRowsAreEachReachedByDownFromTheFirst() {
        // A TV has no touch mode: the D-pad focus moves between the panel's rows.
        val hub = tvHubListing("Soccer", "Cricket")
        // Waits until the list has drawn its first card, so the settings panel opens over a
        // laid-out list.
        waitFor { hub.list.getChildAt(0) }
        hub.buildSettingsPanel()
        val rows = listOf("Hide scores", "Time zone · ${SportsZoneLabels.label(hub.preferences.timeZone)}", "Sports shown")
        // Lets the posted focus setup of the new panel run before the focus searches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // For each pair of neighbouring rows, FOCUS_DOWN from the first must land on the second:
        // Hide scores, then Time zone, then Sports shown.
        rows.zipWithNext { from, to -> assertEquals(to, (hub.panel.findText(from).focusSearch(View.FOCUS_DOWN) as? TextView)?.text?.toString()) }
        // None of the list's views may be reachable by focus while the panel is up, or DOWN could
        // leave the panel.
        assertFalse(hub.window.decorView.getFocusables(View.FOCUS_DOWN).any(hub::isInList))
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun downFromTheGamesTabWalksTheLeagueRailWithTheFocusOnIt() {
        val hub = tvHubListing("Soccer", "Cricket")
        // Waits until the league rail holds at least two rows, since the loop below steps down
        // twice.
        waitFor { hub.leagueJump.getChildAt(1) }
        hub.tabRow.findText("Games").clickableParent().requestFocus()
        // Each DOWN as the window moves the focus: the rail's next row takes it and stays on the rail.
        repeat(2) { step ->
            hub.window.decorView.findFocus().focusSearch(View.FOCUS_DOWN).requestFocus(View.FOCUS_DOWN)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Step 0 must land on the rail's first league and step 1 on its second.
            assertEquals(hub.leagueJump.leagues[step], hub.window.decorView.findFocus().texts().first())
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun onATvRightFromALeagueOfThePaidRailsFocusesThatLeaguesCard() {
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        // One "Live now" rail of three cards; the league rail lists Cricket league first, its card last.
        val hub = tvHubListing("Tennis", "Soccer", "Cricket")
        // Finds the rail row for "Cricket league" by its index in the rail's own list; waitFor
        // retries until that row has been laid out.
        val row = waitFor { hub.leagueJump.findViewHolderForAdapterPosition(hub.leagueJump.leagues.indexOf("Cricket league"))?.itemView }
        // Also waits until the list's first card shows Cricket, so the target card exists before
        // RIGHT is pressed.
        waitFor { hub.list.findViewHolderForAdapterPosition(0)?.itemView?.takeIf { it.texts().contains("Cricket league") } }
        row.requestFocus()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // RIGHT as the window moves the focus: the row's key listener, else the focus search.
        val root = hub.window.decorView
        // dispatchKeyEvent returns true when a listener handled RIGHT; only when nothing handled
        // it is a plain focus search done instead.
        if (!root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))) root.findFocus().focusSearch(View.FOCUS_RIGHT).requestFocus(View.FOCUS_RIGHT)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The focused view's last non-empty text must name the league of the row the focus left.
        assertEquals("Cricket league", root.findFocus().texts().last { it.isNotEmpty() })
        EntitlementManager(app).clearEntitlement()
    }

    @Test
    fun todayInAnotherTimeZoneKeepsOnlyTheGamesOfThatLocalDay() {
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        stub.bridge(hub)
        // In Tokyo the local 2 May touches the UTC days 1 and 2 May; Chelsea v Manchester United
        // (2 May 16:30 UTC) is played on 3 May there.
        hub.preferences.timeZoneId = "Asia/Tokyo"
        hub.currentDay = SportsStub.DAY
        hub.loadFeed(false)
        waitFor { hub.events.takeIf { it.isNotEmpty() } }
        // Only 1001 and 1002 fall on the Tokyo local day; 1003 is outside it.
        assertEquals(listOf("1001", "1002"), hub.events.map { it.id }.sorted())
        EntitlementManager(app).clearEntitlement()
    }

    @Test
    fun todayInUtcKeepsAGameBegunBeforeMidnightOnlyWhileItIsLive() {
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        stub.bridge(hub)
        // 1001 ended and 1002 is still live, both begun yesterday evening (UTC); 1003 is today's.
        val today = SportsText.localDay(System.currentTimeMillis() / 1000, TimeZone.getTimeZone("UTC"))
        val yesterday = SportsText.addDays(today, -1)
        // 1001 moves to 23:00 UTC and 1002 to 23:30 UTC yesterday, and every remaining
        // SportsStub.DAY date becomes today. Of the two early games only live 1002 may stay on
        // today's list.
        File(stub.dir, "events.json").writeText(SportsStub.EVENTS.replace("2026-05-01T18:30Z", "${yesterday}T23:00Z")
            .replace("2026-05-02T14:00Z", "${yesterday}T23:30Z").replace(SportsStub.DAY, today))
        hub.preferences.timeZoneId = "Etc/UTC"
        hub.currentDay = today
        hub.loadFeed(false)
        waitFor { hub.events.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("1002", "1003"), hub.events.map { it.id }.sorted())
        EntitlementManager(app).clearEntitlement()
    }

    @Test
    fun aDaysGamesOfTwoSportsAreListedInKickoffOrder() {
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        stub.bridge(hub)
        // The basketball game (14:00) starts before the football one (16:30), whose scoreboard is read first.
        File(stub.dir, "events.json").writeText(SportsStub.EVENTS.replace("\"1002\",\"sport\":\"Soccer\",\"league\":\"Premier League\",\"leagueId\":\"eng.1\"",
            "\"1002\",\"sport\":\"Basketball\",\"league\":\"NBA\",\"leagueId\":\"nba\""))
        hub.preferences.timeZoneId = "Etc/UTC"
        hub.currentDay = SportsStub.DAY
        hub.loadFeed(false)
        // No sort here: the list order itself is checked, and it must follow kickoff time, not the
        // order in which the feeds were read.
        assertEquals(listOf("1002", "1003"), waitFor { hub.events.takeIf { it.isNotEmpty() } }.map { it.id })
        EntitlementManager(app).clearEntitlement()
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun aTimeZoneChangeOnTheSameDateRedrawsThePaidRailsKickoffs() {
        paidTvHubLoadingToday { hub ->
            val kickoff = Date(waitFor { hub.events.firstOrNull { it.id == "1003" } }.startUnix!! * 1000)
            // Its card is on the second rail, Later today, below Live now.
            val shown = { hub.list.scrollToPosition(1); hub.list.texts().firstOrNull { it == hub.kickoffFormat().format(kickoff) } }
            waitFor(probe = shown)
            // A zone of another offset where the kickoff falls on the same date.
            val zone = listOf("Asia/Tokyo", "America/New_York").map(TimeZone::getTimeZone).first {
                it.getOffset(kickoff.time) != hub.preferences.timeZone.getOffset(kickoff.time) && SportsText.localDay(kickoff.time / 1000, it) == hub.currentDay
            }
            // There and back to Automatic: the second change reloads the same rails.
            for (label in listOf(SportsZoneLabels.label(zone), "Automatic (${SportsZoneLabels.label(TimeZone.getDefault())})")) {
                hub.buildSettingsPanel()
                hub.panel.findText("Time zone · ${SportsZoneLabels.label(hub.preferences.timeZone)}").performClick()
                hub.panel.findText(label).performClick()
                // After each change the card must show the kickoff formatted in the new zone;
                // without a redraw it would keep the old time.
                waitFor(probe = shown)
            }
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun aReloadLeavesTheGamesOnNoChannelOutOfTheChannelRail() {
        paidTvHubLoadingToday { hub ->
            // The first rows look the listed games up in the guide; no channel shows either.
            val games = waitFor { hub.events.takeIf { it.size == 2 } }
            // Waits until the channel check for both games has finished, so the reload below meets
            // settled results.
            waitFor { games.all { hub.watchService.isComplete(it, null, true) }.takeIf { it } }
            val shown = hub.adapter.currentList
            hub.loadFeed(false)
            // An identity check: the adapter must have received a new list, not the same one
            // again.
            val reloaded = waitFor { hub.adapter.currentList.takeIf { it !== shown } }
            // Only the two game rails remain; neither game gets a channel rail, because no channel
            // shows either.
            assertEquals(listOf("• Live now", "Later today"), reloaded.filterIsInstance<SportsRail>().map { it.title })
        }
    }

    @Test
    @Config(qualifiers = "w1920dp-h1600dp-land-television")
    fun aChannelCheckMadeWhileTheListLaysOutHoldsBackNoLaterDay() {
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        val hub = tvHubListing()
        stub.bridge(hub)
        hub.preferences.timeZoneId = "Etc/UTC"
        // ahead(n) is the UTC date n days from today, in SportsText's day format.
        val ahead = { days: Int -> SportsText.addDays(SportsText.localDay(System.currentTimeMillis() / 1000, hub.preferences.timeZone), days) }
        // Two games the day after tomorrow, the third (1001) the day after that, none begun.
        File(stub.dir, "events.json").writeText(SportsStub.EVENTS.replace("2026-05-02", ahead(2)).replace("2026-05-01", ahead(3))
            .replace(Regex("\"state\":\"(post|in)\"[^\n]*?,\"venue\""), "\"state\":\"pre\",\"venue\""))
        hub.currentDay = ahead(2)
        hub.loadFeed(false)
        val games = waitFor { hub.events.takeIf { it.size == 2 } }
        waitFor { games.all { hub.watchService.isComplete(it, null, true) }.takeIf { it } }
        // The check a card's focus makes (neither game is on a channel), run inside a layout pass of the list.
        hub.list.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                hub.list.removeOnLayoutChangeListener(this)
                hub.checkChannelStatus(games[0], hub.currentDay)
            }
        })
        hub.list.requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The next day's game takes the place of the two.
        hub.changeDay(1)
        waitFor { hub.list.texts().takeIf { "Arsenal v Chelsea" in it && "Chelsea v Manchester United" !in it } }
        EntitlementManager(app).clearEntitlement()
    }

    @Test
    fun anEmptyForYouShowsItsPaneOnceTheLoadHasEnded() {
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        // Waits for the hub's own first load to end, so refreshList is not overtaken by it.
        waitFor { hub.isBusy.not().takeIf { it } }
        hub.homeForYou = true
        hub.refreshList()
        waitFor { hub.forYouEmptyPane.takeIf { it.visibility == View.VISIBLE } }
        assertEquals("Personalise your For You feed", hub.forYouEmptyTitle.text.toString())
    }

    @Test
    fun aScoreFlashIsGoneFromItsCardOnceItsMinuteIsOver() {
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        val live = fixture("Soccer").copy(homeScore = "2", awayScore = "1", displayClock = "36'")
        // The flash's time is set 1 ms before now, and the card must then show the plain live line
        // without it.
        hub.scoreFlashes[live.key] = ScoreFlash("GOAL!", "home", System.currentTimeMillis() - 1)
        val card = SportsEventViewHolder(hub, LinearLayout(hub)).apply { bind(live, SportsStub.DAY) }
        // The top line of a live card: a bullet, LIVE, and the clock "36'".
        assertEquals("• LIVE 36'", (card.layout.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun cardsShowAFlagTheCricketPlayDayAndAScoreFlash() {
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        val nowUnix = System.currentTimeMillis() / 1000
        val today = SportsText.localDay(nowUnix, hub.preferences.timeZone)
        val test = fixture("Cricket").copy(
            title = "England v Australia", league = "Test Series", home = "England", away = "Australia", homeId = "1", awayId = "2",
            homeBadge = "flag://GB", startUnix = nowUnix - 24 * 60 * 60 - 60, endDate = SportsText.addDays(today, 3),
            homeScore = "250/4", awayScore = "310", subStatusDetail = "England trail by 60 runs",
        )
        // A team without a logo shows its country's flag.
        hub.openEvent(test, today)
        // The flag is looked up from the same token the badge carries, so the check follows
        // SportsCountryFlags' mapping.
        assertTrue(hub.dialog!!.window!!.decorView.texts().contains(SportsCountryFlags.emojiForToken("flag://GB")))
        hub.dialog!!.dismiss()
        // A live multi-day cricket card gives its play day and situation.
        val card = SportsEventViewHolder(hub, LinearLayout(hub)).apply { bind(test, today) }
        // Play day first, then the feed's situation text, joined by " · ".
        assertEquals("Day 2 · England trail by 60 runs", (card.layout.getChildAt(0) as TextView).text.toString())

        // A goal between two loads of the feed flashes on its card (the feed read directly, its
        // 30-second cache dropped before the second load).
        SportsStub(SportsStub.today()).use { feed ->
            val espn = EspnSportsProvider(OkHttpClient(), "${feed.base}/apis/site/v2/sports", "${feed.base}/apis/search/v2")
            // Writes this provider into the _value field of the lazy delegate behind
            // sportsProvider, so the hub reads this stub through it. This depends on the field
            // names the Kotlin lazy uses.
            val lazy = SportsHubActivity::class.java.getDeclaredField("sportsProvider\$delegate").apply { isAccessible = true }.get(hub)
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, espn)
            // The day of half an hour ago, so a game live now still falls on the loaded day just
            // after midnight.
            hub.currentDay = SportsText.localDay(nowUnix - 30 * 60, hub.preferences.timeZone)
            hub.loadFeed(false)
            waitFor { hub.list.texts().firstOrNull { it == "Manchester United  0 : 1  Arsenal" } }
            val events = File(feed.dir, "events.json")
            events.writeText(events.readText().replace("\"awayScore\":\"1\",\"clock\"", "\"awayScore\":\"2\",\"clock\""))
            espn.requestFeedRefresh(true)
            // A card's channel check notifying as the reload's rails update them holds back no score.
            hub.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                    if (payload != "rail_update") return
                    hub.adapter.unregisterAdapterDataObserver(this)
                    hub.adapter.notifyItemRangeChanged(0, hub.adapter.itemCount, "broadcast")
                }
            })
            hub.loadFeed(false)
            waitFor { hub.list.texts().firstOrNull { it == "Manchester United  0 : 2  Arsenal" } }
            // The flash text starts with "GOAL!" on the updated card.
            assertTrue(hub.list.texts().any { it.startsWith("GOAL!") })
        }
        EntitlementManager(app).clearEntitlement()
    }

    /** The hub on a TV (no touch mode, so the D-pad moves the focus), listing a fixture of each of [sports]. */
    private fun tvHubListing(vararg sports: String): SportsHubActivity {
        // Turns touch mode off for the whole window manager, so requestFocus and focusSearch
        // behave as on a D-pad device.
        ReflectionHelpers.callStaticMethod<Unit>(ShadowWindowManagerGlobal::class.java, "setInTouchMode",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        // Waits for the hub's own load to end before setting the events, so a load ending later
        // does not replace them.
        waitFor { hub.isBusy.not().takeIf { it } }
        hub.events = sports.map(::fixture)
        // Redraws the list from the events just set.
        hub.refreshList()
        return hub
    }

    /** A paid account's hub on the games of half an hour ago through the account's feed bridge, once it shows the live score, while [steps] run. */
    private fun paidHubShowingTheLiveScore(steps: (SportsHubActivity, SportsStub) -> Any?) {
        // Grants the paid state before the hub is built; it is cleared after the stub closes.
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        SportsStub(SportsStub.today()).use { feed ->
            val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
            feed.bridge(hub)
            // The day of half an hour ago, so the match live now is on the loaded day even just
            // after midnight.
            hub.currentDay = SportsText.localDay(System.currentTimeMillis() / 1000 - 30 * 60, hub.preferences.timeZone)
            hub.loadFeed(false)
            // [steps] runs only once the live card reads 0 : 1, so each caller starts from the
            // same screen.
            waitFor { hub.list.texts().firstOrNull { it == "Manchester United  0 : 1  Arsenal" } }
            steps(hub, feed)
        }
        EntitlementManager(app).clearEntitlement()
    }

    /** A paid account's hub on a TV, loading today's games of [SportsStub.today] through the account's feed bridge while [steps] run. */
    private fun paidTvHubLoadingToday(steps: (SportsHubActivity) -> Unit) {
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        // Called with no sports, so the hub starts empty and only the feed fills it.
        val hub = tvHubListing()
        SportsStub(SportsStub.today()).use { feed ->
            feed.bridge(hub)
            hub.loadFeed(false)
            steps(hub)
        }
        EntitlementManager(app).clearEntitlement()
    }

    /**
     * A bare event whose id, league and leagueId all come from the sport's name. It is live with
     * no start time, teams or scores.
     */
    private fun fixture(sport: String) = SportsEvent(
        id = sport, title = "$sport match", sport = sport, league = "$sport league", leagueId = sport, date = SportsStub.DAY,
        startUnix = null, home = "", away = "", homeId = "", awayId = "", homeScore = null, awayScore = null,
        status = SportsStatus.LIVE, statusText = "", source = "ESPN",
    )

    /**
     * Climbs the parents until a clickable view is found; if the root is reached first, the cast
     * of its parent fails.
     */
    private fun View.clickableParent(): View = if (isClickable) this else (parent as View).clickableParent()

    /**
     * Lists the view and every descendant, in pre-order.
     */
    private fun View.views(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()

    private fun View.texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * first throws when no TextView has this exact text, so each call also asserts that the text
     * is shown.
     */
    private fun View.findText(text: String): View = views().first { it is TextView && it.text.toString() == text }

    /**
     * Returns the TextView objects rather than their strings, so callers can click them or read
     * their current text after a click.
     */
    private fun android.app.Dialog.texts(): List<TextView> {
        val found = ArrayList<TextView>()
        fun walk(view: View) {
            if (view is TextView) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(window!!.decorView)
        return found
    }
}
