/*
 * Builds catch-up addresses for a channel of an M3U playlist through ArchiveUrlCoroutine and
 * checks them against literal expected strings, one per catchup mode or template form. Every case
 * uses the same one-hour programme at a fixed start, so each expected address can be written out
 * in full. fillCatchupTemplate is also called directly to check its local-time date fields. A last
 * test checks that the builder throws when the channel has no mode or source, and when the
 * playlist's settings switch catch-up off.
 */
package tv.mitalin.iptv.ui.home

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.mitalin.iptv.data.ArchiveUrlCoroutine
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.fillCatchupTemplate
import tv.mitalin.iptv.data.model.Channel

/** The catch-up address rules of M3U channels (catchup modes and templates) and their refusals. */
@RunWith(RobolectricTestRunner::class)
class CatchUpRulesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Holds the row id returned when setUp inserts the playlist; every channel points at it, so a
     * settings change made under this id reaches them.
     */
    private var m3uId = 0L
    /**
     * A fixed start in Unix seconds keeps the expected addresses literal; with the end 3600
     * seconds later, the duration is 3600, or 60 in minutes.
     */
    private val start = 1_700_000_000L
    private val programme = EpgTimelineProgramme(1L, "one.tv", "Match", start, start + 3600L)

    /**
     * Clearing every table first stops playlists and settings from an earlier test from changing
     * the id or the catch-up setting.
     */
    @Before
    fun setUp() = runBlocking(Dispatchers.IO) {
        val db = AppDatabase.getInstance(app)
        db.clearAllTables()
        m3uId = db.playlistDao().insert(PlaylistEntity(label = "M3U", serverUrl = "http://127.0.0.1:9/list.m3u", username = "", password = "", type = 1))
    }

    /**
     * Only the catchup mode, catchup source and stream address vary between cases; tvArchive is
     * always 1.
     */
    private fun channel(mode: String?, source: String?, url: String = "http://127.0.0.1:9/live/one.ts") =
        Channel(1, "One", null, "News", "one.tv", 1, url, tvArchive = 1, playlistId = m3uId, catchupMode = mode, catchupSource = source)

    /**
     * Errors the builder throws pass out of runBlocking to the caller, and the refusal test relies
     * on that.
     */
    private fun urlOf(channel: Channel): String = runBlocking { ArchiveUrlCoroutine(ChannelKeyResolver(app), channel, programme, programme.endUnix).url }

    @Test
    fun modesBuildTheirAddresses() {
        // shift mode adds utc and lutc to the query; only the prefix is compared, so the lutc
        // value is left unchecked.
        assertTrue(urlOf(channel("shift", null)).startsWith("http://127.0.0.1:9/live/one.ts?utc=$start&lutc="))
        // The stream address already has a query, so the shift fields are joined to it with &
        // instead of ?.
        assertTrue(urlOf(channel("shift", null, "http://127.0.0.1:9/live/one.ts?token=a")).startsWith("http://127.0.0.1:9/live/one.ts?token=a&utc=$start&lutc="))
        // flussonic puts archive-start-duration in place of the playlist file name, here with a
        // duration of 3600.
        assertEquals("http://127.0.0.1:9/live/archive-$start-3600.m3u8", urlOf(channel("flussonic", null, "http://127.0.0.1:9/live/index.m3u8")))
        assertEquals("http://127.0.0.1:9/live/timeshift_abs-$start.ts", urlOf(channel("fs", null, "http://127.0.0.1:9/live/mpegts")))
        // A relative template is appended to the stream address, an absolute one replaces it.
        assertEquals("http://127.0.0.1:9/live/one.ts?start=$start&end=${start + 3600}", urlOf(channel("append", "?start={utc}&end={utcend}")))
        // The backslash keeps the Kotlin dollar out of the string, so the template holds both the
        // ${start} and the {duration} forms, and both get filled.
        assertEquals("http://127.0.0.1:9/arch/$start/3600.ts", urlOf(channel("default", "http://127.0.0.1:9/arch/\${start}/{duration}.ts")))
        // Without a template, an Xtream-style stream address takes the panel's timeshift form.
        val at = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(start * 1000L))
        // 60 is the programme's 3600 seconds in minutes; the date is formatted in the default time
        // zone, so it matches wherever the test runs.
        assertEquals("http://127.0.0.1:9/timeshift/u/p/60/$at/7.ts", urlOf(channel("xc", null, "http://127.0.0.1:9/live/u/p/7.ts")))
    }

    @Test
    fun templateDateFieldsUseLocalTime() {
        val calendar = Calendar.getInstance().apply { timeInMillis = start * 1000L }
        // Calendar.MONTH counts from zero, hence the +1 to get the month's number.
        val expected = "%04d-%02d-%02d %02d:%02d".format(
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
        )
        assertEquals(expected, fillCatchupTemplate("{Y}-{m}-{d} {H}:{M}", start, start + 60, start + 120, 60))
        // With these arguments {offset} gives 120, the third argument minus the first, not the
        // last argument of 60.
        assertEquals("120", fillCatchupTemplate("{offset}", start, start + 60, start + 120, 60))
    }

    @Test
    fun refusedWithoutASourceOrWhenTurnedOff() {
        // fail throws an AssertionError that the catch clause does not take, so the test fails if
        // no exception comes.
        try {
            urlOf(channel(null, null))
            fail("a channel without a catch-up source has no archive address")
        } catch (expected: IllegalStateException) {
        }
        // After this update even a shift channel has to be refused, and with
        // IllegalArgumentException, not the IllegalStateException of the case without a source.
        PlaylistSettingsStore(app).updateSettings(m3uId) { it.copy(catchupMode = 1) }
        try {
            urlOf(channel("shift", null))
            fail("catch-up turned off for the source")
        } catch (expected: IllegalArgumentException) {
        }
    }
}
