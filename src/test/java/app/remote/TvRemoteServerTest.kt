/*
 * Robolectric tests of the TV side of the phone remote, talking to its server over loopback HTTP
 * through tvCall. startTv marks the controller started and starts the server, returning the bound
 * port or -1 when no server came up. pair runs the two-step PIN pairing, reading the PIN from
 * PairingController.pairingRequest, and returns the bearer token that later calls send. After each
 * test the server is stopped under PairingController.lock and started and activityRef are cleared,
 * so the next test starts with no server. The tests cover entitlement gating, refusals, the
 * account hash on /status, single-use PIN nonces, idle connections and a restricted profile kind.
 */
package app.remote

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.widget.EditText
import java.lang.ref.WeakReference
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.TestEntitlement

/** Job: the TV side of the phone remote (server on its port, PIN pairing, commands from a paired phone). */
@RunWith(RobolectricTestRunner::class)
class TvRemoteServerTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() {
        synchronized(PairingController.lock) { PairingController.stopServer() }
        PairingController.started = false
        PairingController.activityRef = null
    }

    private fun startTv(): Int {
        PairingController.started = true
        PairingController.startServer(app)
        // -1 when no server is active after the start, as happens without the entitlement.
        return PairingController.activeServer?.boundPort ?: -1
    }

    private fun pair(port: Int): String {
        // The start answer carries the challengeId that the completion must quote.
        val (startCode, start) = tvCall(port, "POST", "/pair/start", JSONObject().put("clientName", "Test phone"))
        assertEquals(200, startCode)
        // The code the TV shows on screen.
        val pin = PairingController.pairingRequest!!.pinCode
        // The client id "phone-1" is the one the nonce test later presents as the paired phone.
        val (code, done) = tvCall(
            port, "POST", "/pair/complete",
            JSONObject().put("challengeId", start.getString("challengeId")).put("pin", pin)
                .put("clientId", "phone-1").put("clientName", "Test phone"),
        )
        assertEquals(200, code)
        return done.getString("token")
    }

    @Test
    fun pairedPhoneDrivesTheTv_onlyWithEntitlement() {
        TestEntitlement.install()
        // Without the entitlement the server is not started at all.
        assertEquals(-1, startTv())
        assertNull(PairingController.activeServer)

        TestEntitlement.grant(app)
        val port = startTv()
        assertTrue(port > 0)
        val (helloCode, hello) = tvCall(port, "GET", "/hello")
        assertEquals(200, helloCode)
        // A freshly started server reports that pairing is required.
        assertTrue(hello.getBoolean("pairingRequired"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = EditText(activity)
        activity.setContentView(field)
        field.requestFocus()
        // Robolectric's activity reports as focused only the view it is told of.
        shadowOf(activity).setCurrentFocus(field)
        // The text command types into this activity's focused field, which the /text check reads
        // back.
        PairingController.activityRef = WeakReference(activity)

        val token = pair(port)
        // A key: the volume goes up on the TV.
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A volume in mid range, so one step up shows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val (keyCode, key) = tvCall(port, "POST", "/command", JSONObject().put("action", "vol_up"), token)
        assertEquals(200, keyCode)
        assertTrue(key.getBoolean("ok"))
        // The volume change is already visible once tvCall returns, since it ran the main looper
        // while waiting.
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Text goes into the field focused on the TV.
        val (textCode, _) = tvCall(port, "POST", "/text", JSONObject().put("mode", "replace").put("text", "news"), token)
        assertEquals(200, textCode)
        assertEquals("news", field.text.toString())
        // A profile command from the same account is carried out.
        val account = PairingUtils.accountKey("tester@example.com")
        // Targeting the already active profile keeps the request valid, and the answer is expected
        // to name it.
        val active = ProfileRepository(app).getActiveProfile()
        val (profileCode, profile) = tvCall(
            port, "POST", "/profile",
            JSONObject().put("targetProfile", active).put("senderAccountHash", account).put("senderWebSyncEnabled", true), token,
        )
        assertEquals(200, profileCode)
        assertEquals(active, profile.getString("activeProfile"))
    }

    @Test
    fun unpairedOrWrongPinIsRefused_andAnotherAccountCannotSwitchProfiles() {
        TestEntitlement.grant(app)
        val port = startTv()
        // No token: 401.
        assertEquals(401, tvCall(port, "POST", "/command", JSONObject().put("action", "vol_up")).first)
        // A wrong pairing code is refused and gives no token.
        val (_, start) = tvCall(port, "POST", "/pair/start", JSONObject().put("clientName", "Phone"))
        // Chooses a PIN that surely differs from the one shown: 4321 if the shown PIN is 1234,
        // otherwise 1234.
        val wrong = if (PairingController.pairingRequest!!.pinCode == "1234") "4321" else "1234"
        val (wrongCode, wrongBody) = tvCall(
            port, "POST", "/pair/complete",
            JSONObject().put("challengeId", start.getString("challengeId")).put("pin", wrong).put("clientId", "p"),
        )
        assertEquals(403, wrongCode)
        assertEquals("PAIRING_INVALID_PIN", wrongBody.getString("errorCode"))
        assertFalse(wrongBody.has("token"))
        // A phone signed in to another account may not switch the TV's profile.
        val token = pair(port)
        val (code, body) = tvCall(
            port, "POST", "/profile",
            JSONObject().put("targetProfile", "Kids").put("senderAccountHash", PairingUtils.accountKey("someone@else.example"))
                .put("senderWebSyncEnabled", true), token,
        )
        assertEquals(403, code)
        assertEquals("ACCOUNT_MISMATCH", body.getString("errorCode"))
    }

    @Test
    fun statusGivesTheAccountHashOnlyToAPhoneOfTheSameAccount() {
        TestEntitlement.grant(app)
        val port = startTv()
        val token = pair(port)
        val account = PairingUtils.accountKey("tester@example.com")
        // Without an acct query the hash comes back empty; with the matching key it is returned.
        assertEquals("", tvCall(port, "GET", "/status", null, token).second.getString("accountHash"))
        assertEquals(account, tvCall(port, "GET", "/status?acct=$account", null, token).second.getString("accountHash"))
    }

    @Test
    fun pinNonceIsGoodOnceAndOnlyForItsClient() {
        TestEntitlement.grant(app)
        val port = startTv()
        val token = pair(port)
        // Used below as the nonce check: called with a nonce and a client, it returns whether the
        // server accepts that nonce for that client.
        val verifier = ChannelCatalog(0, kotlin.jvm.internal.Ref.ObjectRef<RemoteServer>().apply { element = PairingController.activeServer })
        val phone = AuthenticatedClient("phone-1", "Test phone", "")
        val first = tvCall(port, "GET", "/pin/challenge", null, token).second.getString("pinNonce")
        // A nonce issued on the paired phone's token is refused for another client id.
        assertEquals(false, verifier(first, AuthenticatedClient("someone-else", "Phone", "")))
        val second = tvCall(port, "GET", "/pin/challenge", null, token).second.getString("pinNonce")
        // A fresh nonce is accepted once for "phone-1" and refused when reused.
        assertEquals(true, verifier(second, phone))
        assertEquals(false, verifier(second, phone))
    }

    @Test
    fun connectionsThatSendNothingDoNotStopTheServer() {
        TestEntitlement.grant(app)
        val port = startTv()
        // As many connections as the server has workers, open and silent.
        val idle = List(4) { Socket("127.0.0.1", port) }
        try {
            assertEquals(200, tvCall(port, "GET", "/hello").first)
        } finally {
            // Closed in finally, so a failed assertion does not leave them open.
            idle.forEach { it.close() }
        }
    }

    @Test
    fun addonsOnlyProfileCannotOpenSportsFromThePhone() {
        // A server that an earlier screen of this test run left bound answers with that screen's context.
        stopServer()
        TestEntitlement.grant(app)
        val port = startTv()
        val token = pair(port)
        val active = ProfileRepository(app).getActiveProfile()
        // The kind is stored under "profile_" plus the active profile's name, set after pairing.
        app.getSharedPreferences("profile_kind", Context.MODE_PRIVATE).edit().putString("profile_$active", "addons_only").commit()
        // Opening the sports section is then refused with 403 and SECTION_RESTRICTED.
        val (code, body) = tvCall(port, "POST", "/command", JSONObject().put("action", "nav_sports"), token)
        assertEquals(403, code)
        assertEquals("SECTION_RESTRICTED", body.getString("errorCode"))
    }
}
