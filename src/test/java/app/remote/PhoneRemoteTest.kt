package app.remote

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.cast.CastDialogHelper
import app.host.HostActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Job: the phone side of the remote. The TV side's server runs on loopback in the same process;
 * the phone finds it by address, pairs with the code the TV shows, sends text, plays a channel of
 * the TV's playlist, and sends a key from the remote's own screen.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneRemoteTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() {
        synchronized(PairingController.lock) { PairingController.stopServer() }
        PairingController.started = false
        PairingController.activityRef = null
    }

    private fun click(dialog: Dialog, text: String) {
        fun find(view: View): View? = if (view is TextView && view.text.toString() == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.performClick()
    }

    @Test
    fun phoneFindsPairsAndControlsTheTv() {
        // Earlier tests' playlists and channel cache would be searched first.
        LiveTestSupport.forgetEarlierApp()
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        TestEntitlement.grant(app)
        // The TV: its playlist with one channel, and a screen with a text field in focus.
        val playlistId = runBlocking {
            AppDatabase.getInstance(app).playlistDao().insert(
                PlaylistEntity(label = "Home", serverUrl = "http://panel.example", username = "viewer", password = "secret", type = 0),
            )
        }
        val channel = Channel(42, "News 24", null, "7", "news24.tv", 1, "http://panel.example/live/viewer/secret/42.ts", playlistId = playlistId)
        CatalogueCache(app).saveChannels(playlistId, "all_xtream_channels", listOf(channel))
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = EditText(screen)
        screen.setContentView(field)
        field.requestFocus()
        // Robolectric's activity reports as focused only the view it is told of.
        shadowOf(screen).setCurrentFocus(field)
        PairingController.activityRef = WeakReference(screen)
        PairingController.started = true
        PairingController.startServer(app)
        val port = PairingController.activeServer!!.boundPort

        val phone = DiscoveryManager.getInstance(app)
        // Find: the TV typed by address answers and is listed, not yet paired.
        val target = offMain { runBlocking { ConnectDeviceCoroutine(phone, "127.0.0.1:$port").run() } }
        assertNotNull(target)
        assertTrue(phone.devices.value.any { it.deviceId == target!!.deviceId && !it.paired })

        // Pair with the code shown on the TV.
        val started = offMain { phone.startPairing(target!!) }
        assertTrue(started.ok)
        val pin = PairingController.pairingRequest!!.pinCode
        val paired = offMain { runBlocking { completePairing(phone, target!!, started.challengeId, pin) } }
        assertTrue(paired.message, paired.ok)
        assertEquals(target!!.deviceId, phone.pairedStore.getTargetTv()?.deviceId)

        // Text.
        assertTrue(offMain { runBlocking { phone.sendText("replace", "weather") } }.ok)
        assertEquals("weather", field.text.toString())

        // Play the channel on the TV: it tunes it through the home screen.
        val request = offMain { runBlocking { RemoteStatusFactory.createLiveRequest(app, channel, "News", true) } }
        val played = offMain { runBlocking { playRequest(phone, null, null, request) } }
        assertTrue(played.message, played.ok)
        val tune = PairingStore.firstReference.get() as PendingRemoteLiveTune
        assertEquals(42, tune.streamId)
        assertEquals(playlistId, tune.playlistId)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(TvHomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // A key from the remote's own screen, opened from the cast picker's "TV remote" button.
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A volume in mid range, so one step up shows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        CastDialogHelper.showCastPicker(host, { null }, {}, {}, null, null, {})
        click(ShadowDialog.getLatestDialog(), "TV remote")
        val remote = ShadowDialog.getLatestDialog()
        // On a phone the remote takes most of the screen's width, so every control shows whole.
        assertTrue(remote.window!!.attributes.width > app.resources.displayMetrics.widthPixels / 2)
        click(remote, "Vol+")
        LiveTestSupport.waitFor { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == before + 1 }
        remote.dismiss()
    }
}
