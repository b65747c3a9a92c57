/*
 * Drives recordings end to end under Robolectric. A loopback HTTP server serves a fixed byte
 * stream. ChannelHelper or DisplayHelper schedules or starts a recording, and the shadow
 * AlarmManager and main looper fire the start alarm and run RecordingService until it finishes.
 * Each test then reads RecordingStore to see what was listed and compares the written file byte
 * for byte with the served stream. Setup clears the "recordings" preferences and starts a fresh
 * server before every test, and channel() reads that server's port, so it can only be called after
 * serveStream has run.
 */
package tv.mitalin.iptv.data

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.FolderDocumentsProvider
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.DisplayHelper

/** Job 8: a programme is scheduled for recording; its start alarm runs the service, which writes the stream to a file. */
@RunWith(RobolectricTestRunner::class)
class RecordingScheduleTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarms = app.getSystemService(AlarmManager::class.java)
    private lateinit var server: HttpServer
    // 2000 MPEG-TS packets of 188 bytes.
    private val stream = ByteArray(188 * 2_000) { i -> if (i % 188 == 0) 0x47 else (i % 251).toByte() }

    @Before
    fun serveStream() {
        // commit is synchronous, so entries left by an earlier test are gone before this one
        // starts; otherwise the single() lookups below could see two rows.
        app.getSharedPreferences("recordings", 0).edit().clear().commit()
        // Port 0 lets the OS pick a free port, and channel() reads the real one back from
        // server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only this exact path is served, so the 404.ts path used by unreachableStreamListsNothing
        // gets the server's not-found reply.
        server.createContext("/live/user/pass/7.ts") { exchange ->
            exchange.responseHeaders.add("Content-Type", "video/mp2t")
            // Declaring the exact length, 188 × 2000 = 376000 bytes, lets the client read the body
            // to its end.
            exchange.sendResponseHeaders(200, stream.size.toLong())
            exchange.responseBody.use { it.write(stream) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    /**
     * The URL carries the live server's port, so the channel is only playable while that server
     * runs; stream id 7 and playlist 3 match the ids the other tests use.
     */
    private fun channel(path: String) =
        Channel(7, "Sports One", null, "sport", "sport.tv", 1, "http://127.0.0.1:${server.address.port}$path", playlistId = 3L)

    // Fires the start alarm of the scheduled recording and runs the service it starts to its end.
    private fun runStartAlarm() {
        // first() throws if no alarm with the RECORDING_START action was set, which fails the test
        // at the right step.
        val start = shadowOf(alarms).scheduledAlarms.first { shadowOf(it.operation).savedIntent.action == "tv.mitalin.iptv.RECORDING_START" }
        // Sending the PendingIntent and then idling the main looper lets the alarm's target run,
        // and that target must start a service with the same action.
        start.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val started: Intent = shadowOf(app).nextStartedService
        assertEquals("tv.mitalin.iptv.RECORDING_START", started.action)
        runService(started)
    }

    // Runs the recording service on the intent that started it, to its end.
    private fun runService(started: Intent) {
        // startCommand passes flags 0 and start id 1, as the system would on the first start.
        Robolectric.buildService(RecordingService::class.java, started).create().startCommand(0, 1)
        // Polls every 50 ms and idles the main looper so posted work runs, until the service is
        // inactive and the schedule is empty, or until 15 s pass; the assertion after the loop
        // fails if the service is still active.
        val deadline = System.currentTimeMillis() + 15_000L
        while (System.currentTimeMillis() < deadline && (RecordingService.active || RecordingStore(app).loadScheduled().isNotEmpty())) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50L)
        }
        assertFalse(RecordingService.active)
    }

    @Test
    fun scheduledProgrammeIsRecordedToAFile() {
        // Schedule times are Unix seconds, while alarm trigger times are milliseconds, hence the ×
        // 1000 in the alarm checks.
        val now = System.currentTimeMillis() / 1000L
        val message = ChannelHelper.scheduleRecordingFor(
            app, channel("/live/user/pass/7.ts"), EpgTimelineProgramme(1L, "sport.tv", "Cup Final", now, now + 600L), 0L
        )
        // Either result string counts as a successful schedule.
        assertTrue(message == tv.mitalin.iptv.R.string.recording_scheduled || message == tv.mitalin.iptv.R.string.recording_scheduled_permission_required)
        // With now = 1000, the stop alarm expected below is at (1000 + 600 + 300) × 1000 = 1900000
        // ms.
        val scheduled = RecordingStore(app).loadScheduled().single()
        // The stop alarm is set for the end plus the five-minute post-roll.
        assertTrue(shadowOf(alarms).scheduledAlarms.any { it.triggerAtTime == (now + 600L + 300L) * 1000L })

        runStartAlarm()

        // The finished recording keeps the scheduled entry's id and takes its title and channel
        // name from the programme and the channel.
        val recording = RecordingStore(app).loadRecordings().single()
        assertEquals(scheduled.id, recording.id)
        assertEquals("Cup Final", recording.title)
        assertEquals("Sports One", recording.channelName)
        assertEquals("live", recording.sourceType)
        val file = File(recording.filePath)
        // The name is built from the scheduled start and id, so a start of 1700 with id 5 gives
        // recording_1700_5.ts.
        assertEquals("recording_${scheduled.startUnix}_${scheduled.id}.ts", file.name)
        assertArrayEquals(stream, file.readBytes())
        assertEquals(stream.size.toLong(), recording.fileSizeBytes)
        // A finished recording leaves the schedule.
        assertTrue(RecordingStore(app).loadScheduled().isEmpty())
    }

    @Test
    fun recordNowRunsToTheStreamsEndInThePickedFolder() {
        // Deleting the folder first means the file check below cannot pass on a previous run's
        // output.
        val folder = File(app.cacheDir, "picked").apply { deleteRecursively() }
        RecordingStore(app).prefs.edit().putString("recording_folder_tree_uri", FolderDocumentsProvider.register(folder).toString()).commit()
        val now = System.currentTimeMillis() / 1000L
        // Record now, as home and the player ask it: start and end both now.
        DisplayHelper.startRecording(app, channel("/live/user/pass/7.ts").streamUrl, "", "recording_$now.ts", "Sports One", "Live", now, now, null, null, 3L, 7, 5L)
        // No alarm is involved here: the intent the helper started is run directly.
        runService(shadowOf(app).nextStartedService)

        val recording = RecordingStore(app).loadRecordings().single()
        assertTrue(recording.filePath.startsWith("content://"))
        assertArrayEquals(stream, File(folder, "recording_$now.ts").readBytes())
        assertEquals(stream.size.toLong(), recording.fileSizeBytes)
    }

    @Test
    fun unreachableStreamListsNothing() {
        val now = System.currentTimeMillis() / 1000L
        // This path is not served, so the start alarm fires against a failing stream.
        ChannelHelper.scheduleRecordingFor(app, channel("/live/user/pass/404.ts"), EpgTimelineProgramme(1L, "sport.tv", "Gone", now, now + 600L), 0L)
        runStartAlarm()
        // A failed stream lists no recording, yet runStartAlarm still requires the service to stop
        // and the schedule to empty.
        assertTrue(RecordingStore(app).loadRecordings().isEmpty())
    }

    @Test
    fun rebootDropsStaleAndReArmsUpcoming() {
        val now = System.currentTimeMillis() / 1000L
        val store = RecordingStore(app)
        // The stale entry is 40 days old, the recent one ended 86000 s ago, and the upcoming one
        // starts in an hour.
        val stale = ScheduledRecording(1L, "One", "Old", now - 40 * 86_400L, now - 40 * 86_400L + 60L, 3L, 7, 0L, 0L, "http://x/1.ts", null, 0L)
        val recent = ScheduledRecording(2L, "One", "Missed", now - 86_400L, now - 86_000L, 3L, 7, 0L, 0L, "http://x/1.ts", null, 0L)
        val upcoming = ScheduledRecording(3L, "One", "Later", now + 3_600L, now + 7_200L, 3L, 7, 0L, 0L, "http://x/1.ts", null, 0L)
        listOf(stale, recent, upcoming).forEach(store::addScheduled)

        RecordingScheduler.rescheduleRecordings(app)

        // Only the 40-day-old entry is dropped. Exactly two alarms are set, at the upcoming
        // entry's start and stop in milliseconds, and the missed entry gets none.
        assertEquals(listOf(2L, 3L), store.loadScheduled().map { it.id })
        val times = shadowOf(alarms).scheduledAlarms.map { it.triggerAtTime }.sorted()
        assertEquals(listOf(upcoming.startUnix * 1000L, upcoming.stopUnix * 1000L), times)
        // The alarm intent carries the entry's id as extra_recording_id, which links a fired alarm
        // to its schedule row.
        assertNotNull(shadowOf(alarms).scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.getLongExtra("extra_recording_id", -1L) == 3L })
    }

    @Test
    fun cancellingARecordingRemovesItsArmedAlarms() {
        val now = System.currentTimeMillis() / 1000L
        val upcoming = ScheduledRecording(3L, "One", "Later", now + 3_600L, now + 7_200L, 3L, 7, 0L, 0L, "http://x/1.ts", null, 0L)
        RecordingStore(app).addScheduled(upcoming)
        RecordingScheduler.rescheduleRecordings(app)

        // One call both removes the schedule row and cancels the start and stop alarms armed
        // above.
        RecordingScheduler.cancelRecording(app, upcoming)
        assertTrue(RecordingStore(app).loadScheduled().isEmpty())
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
    }

    @Test
    fun programmeMatchingRules() {
        val rec = ScheduledRecording(1L, "One", "Cup Final", 1_000L, 5_000L, 3L, 7, 0L, 0L, null, null, 0L)
        // Titles match regardless of case. Measured from start 1000, a start of 1000 or 1900
        // matches, while 999 and 1901 do not, so the window runs from 0 to 900 s after the start.
        assertTrue(rec.matchesProgramme("cup final", 1_000L))
        assertTrue(rec.matchesProgramme("Cup Final", 1_900L))
        assertFalse(rec.matchesProgramme("Cup Final", 1_901L))
        assertFalse(rec.matchesProgramme("Cup Final", 999L))
        // Once programmeStartUnix is set to 1200, a programme starting at 1000 no longer matches,
        // so that field moves the window when it is set.
        assertFalse(rec.copy(programmeStartUnix = 1_200L).matchesProgramme("Cup Final", 1_000L))
    }
}
