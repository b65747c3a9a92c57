/*
 * Installs one AddonStub catalogue before each test and asks AddonRepository for the streams of
 * movie tt0000001. The stub serves two of them: one direct URL and one torrent entry. The streams
 * screen is opened in manual pick mode through intent extras, and playStream is called on it
 * directly. The started intent is then read off the Robolectric shadow to build or run
 * AddonPlayerActivity. The tests cover the extras handed to the player, the subtitle language, the
 * release of a closed player's views, the debrid gate on torrents and the side-by-side layout on
 * TV.
 */
package tv.mitalin.iptv.addon

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.lang.ref.WeakReference
import java.time.Duration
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/** Job 3: pick a stream of a title and play it in the add-on player; torrent-only streams need a debrid provider. */
@RunWith(RobolectricTestRunner::class)
class AddonStreamsTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var addon: AddonStub

    @Before
    fun startAddon() {
        addon = AddonStub().apply { writeCatalog() }
        // The add-on is installed through a fresh store; each test later builds its own store over
        // the same application and finds it there.
        runBlocking { AddonRepository(AddonStore(app)).installAddon(addon.manifestUrl) }
    }

    @After
    fun stopAddon() = addon.close()

    @Test
    fun pickingAStreamOpensTheAddonPlayer() {
        val streams = runBlocking { AddonRepository(AddonStore(app)).streams("movie", "tt0000001") }
        // Two streams, as in writeCatalog's streams file: one with a url and one with an infoHash
        // and no url.
        assertEquals(2, streams.size)
        val direct = streams.first { !it.url.isNullOrBlank() }
        // The stub's ${BASE} placeholder comes back as the running server's address.
        assertEquals("${addon.base}/files/film.mp4", direct.url)

        val intent = Intent(app, AddonStreamsActivity::class.java)
            .putExtra("extra_addon_type", "movie")
            .putExtra("extra_addon_id", "tt0000001")
            .putExtra("extra_addon_name", "First Film")
            .putExtra("extra_addon_force_manual", true)
        val activity = Robolectric.buildActivity(AddonStreamsActivity::class.java, intent).setup().get()
        activity.playStream(direct)

        // The started intent is only read here, so the player screen is not launched.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AddonPlayerActivity::class.java.name, started.component?.className)
        assertEquals(direct.url, started.getStringExtra("extra_addon_player_stream_url"))
        assertEquals("First Film", started.getStringExtra("extra_addon_player_channel_name"))
    }

    @Test
    fun theSubtitleTracksCarryTheAddonsLanguages() {
        val direct = runBlocking { AddonRepository(AddonStore(app)).streams("movie", "tt0000001") }.first { !it.url.isNullOrBlank() }
        val activity = filmStreamsScreen()
        // The subtitles load after the screen opens; waitFor idles the looper until subtitleExtras
        // is set, so they are in place before playStream.
        AddonStub.waitFor { activity.subtitleExtras != null }
        activity.playStream(direct)

        // The player is built but not set up, so only its intent is used.
        val player = Robolectric.buildActivity(AddonPlayerActivity::class.java, shadowOf(activity).nextStartedActivity).get()
        @Suppress("UNCHECKED_CAST")
        player.availableStreams = player.intent.getSerializableExtra("extra_addon_player_subtitles") as List<String>
        val track = player.buildMediaItem().localConfiguration!!.subtitleConfigurations.single()
        // "eng" comes from the lang field of the stub's subtitles file.
        assertEquals("eng", track.language)
    }

    @Test
    fun aClosedAddonPlayerIsLetGo() {
        val direct = runBlocking { AddonRepository(AddonStore(app)).streams("movie", "tt0000001") }.first { !it.url.isNullOrBlank() }
        val activity = filmStreamsScreen()
        activity.playStream(direct)
        fun openAndClose(): WeakReference<TextView> {
            val screen = Robolectric.buildActivity(AddonPlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            // Only a weak reference leaves the function, so once the screen is destroyed its
            // status view can be collected if nothing else holds it.
            return WeakReference(screen.get().loadingHint).also { screen.pause().stop().destroy() }
        }
        val hint = openAndClose()
        // Sixty seconds of looper time are run so that delayed posts still pending on the main
        // looper run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // Up to 20 rounds of gc with a 50 ms pause each, about one second in all, skipped once the
        // reference has cleared.
        repeat(20) { if (hint.get() != null) { System.gc(); Thread.sleep(50) } }
        assertNull("the closed player's status view is let go", hint.get())
    }

    @Test
    fun aTorrentOnlyStreamNeedsADebridProvider() {
        val torrent = runBlocking { AddonRepository(AddonStore(app)).streams("movie", "tt0000001") }.first { it.isTorrentOnly }
        // No debrid provider is set up yet, so the torrent entry is not playable.
        assertFalse(torrent.isPlayableWithDebrid(app))

        val activity = filmStreamsScreen()
        activity.playStream(torrent)
        // No activity starts; a toast points to the add-on settings instead.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("This stream needs a debrid provider (Add-on settings)", ShadowToast.getTextOfLatestToast())

        DebridStore(app).apply {
            // Once debrid is enabled and a Real-Debrid key is set, the same stream counts as
            // playable.
            enabled = true
            setApiKeyFor(DebridProvider.REAL_DEBRID, "test-key")
        }
        assertTrue(torrent.isPlayableWithDebrid(app))
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun onTvTheStreamsStandSideBySide() {
        // The leanback feature is switched on and the television qualifier is set, so the screen
        // takes its TV layout.
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        val list = filmStreamsScreen().recyclerStreams
        // The second stream's card is laid out beside the first, inside the list.
        AddonStub.waitFor { list.findViewHolderForAdapterPosition(1) != null }
        assertTrue(list.findViewHolderForAdapterPosition(1)!!.itemView.left < list.width)
    }

    /** The streams screen of the add-on's film, in manual pick mode. */
    private fun filmStreamsScreen(): AddonStreamsActivity {
        val intent = Intent(app, AddonStreamsActivity::class.java)
            .putExtra("extra_addon_type", "movie")
            .putExtra("extra_addon_id", "tt0000001")
            .putExtra("extra_addon_force_manual", true)
        return Robolectric.buildActivity(AddonStreamsActivity::class.java, intent).setup().get()
    }
}
