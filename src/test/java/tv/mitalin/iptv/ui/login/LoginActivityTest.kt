package tv.mitalin.iptv.ui.login

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.login.PlaylistCommitReference
import app.ui.DialogHelper
import androidx.work.Configuration
import androidx.work.WorkManager
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.util.AccountPrefs

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /** A playlist host that takes connections and never answers, so a refresh stays running. */
    private val silentHost = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Before
    fun freshDatabaseAndWorkManager() {
        // Saving a playlist queues its refresh in WorkManager; it is set up here when the manifest's
        // start-up provider has not done it already (Robolectric creates providers only on use).
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        // The password cipher needs a key store, as on a device.
        TestEntitlement.install()
        // The database outlives a test in this process; each test starts with no playlist.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
    }

    @After
    fun closeSilentHost() = silentHost.close()

    /** Opens the login screen the way the launcher does: the package's launch intent. */
    private fun launch(): LoginActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertNotNull("the manifest names a launcher activity", intent)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /** Runs the main looper (and lets background work finish) until [done] or 30 s pass. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun firstViewWithText(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is android.view.ViewGroup) {
            for (i in 0 until root.childCount) firstViewWithText(root.getChildAt(i), text)?.let { return it }
        }
        return null
    }

    @Test
    fun launcherOpensLoginScreenWithItsFields() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.login_email).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.login_password).visibility)
        assertEquals(activity.getString(R.string.login_sign_in), activity.findViewById<Button>(R.id.login_sign_in_button).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.login_device_link_button).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.login_local_playlist_button).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.login_progress).visibility)
    }

    @Test
    fun signInWithABlankFieldAsksAgainWithoutStarting() {
        val activity = launch()
        activity.findViewById<EditText>(R.id.login_email).setText("  ")
        activity.findViewById<EditText>(R.id.login_password).setText("secret")
        activity.findViewById<Button>(R.id.login_sign_in_button).performClick()
        assertEquals(activity.getString(R.string.account_error_generic), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.loginInProgress)
    }

    @Test
    fun signInByEmailIsRefusedAndTheScreenShowsIt() {
        val activity = launch()
        activity.findViewById<EditText>(R.id.login_email).setText("viewer@example.org")
        activity.findViewById<EditText>(R.id.login_password).setText("secret")
        activity.findViewById<Button>(R.id.login_sign_in_button).performClick()
        // An unreachable service can refuse before the click returns, so only the outcome is checked.
        waitFor { !activity.loginInProgress && ShadowToast.getTextOfLatestToast() != null }
        // The refusal is shown, the form is back and nothing was stored.
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.login_sign_in), activity.findViewById<Button>(R.id.login_sign_in_button).text.toString())
        assertNull(AccountSessionStore(activity).readSession())
        assertFalse(EntitlementManager(activity).isEntitlementValid())
    }

    @Test
    fun deviceLinkIsRefusedAndTheScreenShowsIt() {
        val activity = launch()
        val button = activity.findViewById<Button>(R.id.login_device_link_button)
        button.performClick()
        waitFor { !activity.dialogOpen && ShadowToast.getTextOfLatestToast() != null }
        assertNotNull(ShadowToast.getTextOfLatestToast())
        // A touch device labels the button for the browser sign-in.
        assertEquals(activity.getString(R.string.login_link_with_browser), button.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.login_progress).visibility)
        assertNull(AccountSessionStore(activity).readSession())
    }

    @Test
    fun freeModeContinuesToTheLocalPlaylistSetup() {
        val activity = launch()
        LoginActivity.showFreeModeDialog(activity, "token", "viewer@example.org")
        val freeMode = ShadowDialog.getLatestDialog()
        assertTrue(freeMode.isShowing)
        val content = freeMode.window!!.decorView
        firstViewWithText(content, "Continue in Free Mode (Local Playlist)")!!.performClick()
        waitFor { !freeMode.isShowing && ShadowDialog.getLatestDialog() !== freeMode }
        assertFalse(freeMode.isShowing)
        // No account is stored, so the playlist setup (its disclaimer first) opens.
        val setup = ShadowDialog.getLatestDialog()
        assertNotSame(freeMode, setup)
        assertTrue(setup.isShowing)
    }

    @Test
    fun licenceCodeRedeemIsRefused() {
        val activity = launch()
        DialogHelper.showRedeemDialog(activity, "", null)
        val dialog = ShadowDialog.getLatestDialog()
        val content = dialog.window!!.decorView
        val input = findEditText(content)!!
        input.setText("TEST-CODE-0001")
        val redeem = firstViewWithText(content, "Redeem & Unlock") as TextView
        redeem.performClick()
        waitFor { redeem.isEnabled && ShadowToast.getTextOfLatestToast() != null }
        // The service refused: the button is back, the dialog stays and no entitlement exists.
        assertEquals("Redeem & Unlock", redeem.text.toString())
        assertTrue(dialog.isShowing)
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertFalse(EntitlementManager(activity).isEntitlementValid())
    }

    private fun findEditText(root: View): EditText? {
        if (root is EditText) return root
        if (root is android.view.ViewGroup) {
            for (i in 0 until root.childCount) findEditText(root.getChildAt(i))?.let { return it }
        }
        return null
    }

    /** Commits a playlist the way the login screen's setup dialog does, and returns the screen. */
    private fun commit(entity: PlaylistEntity, includeLive: Boolean): LoginActivity {
        val activity = launch()
        PlaylistCommitReference(
            5, activity, LoginActivity::class.java, "commit",
            "commit(Ltv/mitalin/iptv/data/db/PlaylistEntity;ZZLtv/mitalin/iptv/data/M3uParser\$ParseResult;Lkotlin/jvm/functions/Function0;)V",
            0, 0,
        ).invoke(entity, includeLive, true, null) {}
        // The account settings are written at once, the playlist row in the background.
        waitFor {
            AccountPrefs(activity).loadAccount() != null &&
                runBlocking { AppDatabase.getInstance(activity).playlistDao().getAllOrdered() }.isNotEmpty()
        }
        return activity
    }

    private fun assertSaved(activity: LoginActivity, entity: PlaylistEntity) {
        val stored = AccountPrefs(activity).loadAccount()!!
        assertEquals(entity.serverUrl, stored.serverUrl)
        assertEquals(entity.username, stored.username)
        assertEquals(entity.password, stored.password)
        // The password is stored encrypted, never as typed.
        if (entity.password.isNotEmpty()) {
            assertFalse(entity.password == AccountPrefs(activity).prefs.getString("password", null))
        }
        val rows = runBlocking { AppDatabase.getInstance(activity).playlistDao().getAllOrdered() }
        assertEquals(1, rows.size)
        assertEquals(entity.serverUrl, rows[0].serverUrl)
        assertEquals(entity.type, rows[0].type)
        // The first playlist is the active and primary one (the group locks list its groups).
        assertTrue(rows[0].isActive)
        assertTrue(rows[0].isPrimary)
    }

    @Test
    fun firstXtreamPlaylistWithoutLiveTvIsSavedAndTheScreenMovesOn() {
        val entity = PlaylistEntity(label = "Panel", serverUrl = "http://127.0.0.1:8080", username = "demo", password = "secret", type = 0)
        val activity = commit(entity, includeLive = false)
        waitFor { activity.isFinishing }
        assertSaved(activity, entity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun firstM3uPlaylistWaitsForItsRefreshBeforeMovingOn() {
        val entity = PlaylistEntity(label = "My list", serverUrl = "http://127.0.0.1:${silentHost.localPort}/files/list.m3u", username = "", password = "", type = 1)
        val activity = commit(entity, includeLive = true)
        assertSaved(activity, entity)
        val id = runBlocking { AppDatabase.getInstance(activity).playlistDao().getAllOrdered() }[0].id
        // A refresh of another playlist does not release the screen; its own does.
        activity.sendBroadcast(Intent("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE").setPackage(activity.packageName).putExtra("extra_playlist_id", id + 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        activity.sendBroadcast(Intent("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE").setPackage(activity.packageName).putExtra("extra_playlist_id", id))
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun firstPortalPlaylistIsSavedWithItsDevice() {
        val entity = PlaylistEntity(label = "Portal", serverUrl = "http://127.0.0.1:8080/portal.php", username = "00:1A:79:00:00:01", password = "", type = 3)
        val activity = commit(entity, includeLive = true)
        assertSaved(activity, entity)
        assertEquals(3, AccountPrefs(activity).prefs.getInt("playlist_type", -1))
    }
}
