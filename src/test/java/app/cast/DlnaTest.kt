/*
 * Tests the DLNA path against a local renderer server: reading a device from its description URL,
 * the order and content of the actions a controller sends, and the helpers that parse and format
 * renderer times and XML tags. The controller and device fields of the shared discovery manager
 * are set for the volume call and cleared afterwards.
 */
package app.cast

import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job: DLNA. A renderer is read from its description, gets a stream, and is seeked, turned up and stopped. */
@RunWith(RobolectricTestRunner::class)
class DlnaTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun rendererGetsAStreamAndIsControlled() {
        TestRenderer().use { renderer ->
            val manager = CastDiscoveryManager.getInstance(app)
            // SSDP answer -> descriptor -> the renderer with its control URLs.
            val location = "http://127.0.0.1:${renderer.port}/description.xml"
            val device = manager.fetchDlnaDevice(location)
            assertNotNull(device)
            assertEquals(CastProtocol.DLNA, device!!.protocol)
            assertEquals("Bedroom TV", device.name)
            assertTrue(device.avTransportControlUrl!!.endsWith("/av"))

            val states = mutableListOf<CastRemoteStatus>()
            var closed = false
            val controller = DlnaController(device, OkHttpClient(), { states.add(it) }, { closed = true })
            val media = CastMediaRequest(streamUrl = "http://192.0.2.1/movie.mp4", title = "A & B", imageUrl = null, isLive = false, userAgent = null)
            assertTrue(controller.startPlayback("http://192.0.2.1/movie.mp4", "video/mp4", media))
            // Starting playback sends Stop, then SetAVTransportURI, then Play, in that order.
            assertEquals(listOf("Stop", "SetAVTransportURI", "Play"), renderer.names().take(3))
            val set = renderer.actions[1].second
            assertTrue(set, set.contains("<CurrentURI>http://192.0.2.1/movie.mp4</CurrentURI>"))
            // The title is escaped twice, once inside the metadata and again when that metadata is
            // embedded in the request body, so & becomes &amp; and then &amp;amp;.
            assertTrue(set, set.contains("A &amp;amp; B"))
            assertEquals("BUFFERING", states.last().playerState)

            // 90.5 s is sent as 0:01:30; the fraction of a second is dropped.
            controller.seek(90_500L)
            assertTrue(renderer.actions.last().second.contains("<Target>0:01:30</Target>"))
            manager.dlnaController = controller
            manager.currentDevice = device
            // The volume fraction is scaled to 0..100 and truncated: 0.456 gives 45.6, which is
            // sent as 45.
            VolumeRunnable(manager, 0.456f).run()
            assertEquals("SetVolume", renderer.names().last())
            assertTrue(renderer.actions.last().second.contains("<DesiredVolume>45</DesiredVolume>"))

            controller.stop(true)
            assertEquals("Stop", renderer.names().last())
            assertTrue(closed)
            assertFalse(controller.active.get())
            // Cleared because getInstance hands the same manager to later tests.
            manager.dlnaController = null
            manager.currentDevice = null
        }
    }

    @Test
    fun rendererTimesAndTagsAreRead() {
        assertEquals(5_250L, DlnaController.parseTimeToMillis("0:00:05.250"))
        // One hour, two minutes and three seconds is 3,723 s; a value that is not a time, such as
        // NOT_IMPLEMENTED, yields null.
        assertEquals(3_723_000L, DlnaController.parseTimeToMillis("1:02:03"))
        assertEquals(null, DlnaController.parseTimeToMillis("NOT_IMPLEMENTED"))
        // formatTime truncates rather than rounds, so 90,999 ms is still 1 min 30 s.
        assertEquals("0:01:30", DlnaController.formatTime(90_999L))
        assertEquals("PLAYING", DlnaController.extractTagValue("<s:Body><CurrentTransportState>PLAYING</CurrentTransportState>", "CurrentTransportState"))
        assertEquals("uuid:1", CastDiscoveryManager.extractXmlTag("<device><UDN>uuid:1</UDN></device>", "UDN"))
    }
}
