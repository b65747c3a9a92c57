/*
 * Runs the sign-in, browse, playback and progress flows against MediaServerStub, a separate Java
 * process started fresh for each test on a loopback port. Tests drive the real activities. signIn
 * fills the credentials dialog by walking its view tree, and waitFor idles the main looper until
 * network work posted back to it shows up in ServerStore or the UI. Results are checked through
 * ServerStore, ServerRepository, the Room resume table and direct HTTP calls to the server.
 * Further tests cover a wrong password, token sign-in for the PLEX type, and a stored token that
 * no longer decrypts.
 */
package tv.mitalin.iptv.server

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.addon.ui.CatalogItem
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.MediaServerStub.Companion.waitFor
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.server.ServerManagerActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * Job 4: add a media server by address, user and password, browse its libraries, play an item and
 * report its progress, against stubs/MediaServer.java.
 */
@RunWith(RobolectricTestRunner::class)
class MediaServersTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: MediaServerStub

    @Before
    fun startServer() {
        // A new process and folder per test means no server state carries over; close() in
        // stopServer ends the process and deletes the folder.
        server = MediaServerStub()
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun jellyfinServerIsAddedBrowsedPlayedAndGetsProgress() {
        val manager = Robolectric.buildActivity(ServerManagerActivity::class.java).setup().get()
        signIn(manager, ServerType.JELLYFIN, server.base, server.user, server.password)
        // Sign-in finishes asynchronously, so the test waits until a server appears in the store.
        waitFor { ServerStore(app).list().isNotEmpty() }
        val saved = ServerStore(app).list().single()
        assertEquals(ServerType.JELLYFIN, saved.type)
        assertEquals("Test Library", saved.name)
        // The two libraries come from the Movies and Shows folders of the server's directory.
        assertEquals(setOf("movie", "series"), saved.libraries.map { it.type }.toSet())

        // Browse: the browse screen shows one row per library, newest items first.
        val browse = Robolectric.buildActivity(ServersBrowseActivity::class.java).setup().get()
        // Waiting for both rows and for no refresh in progress makes the row contents final.
        waitFor { browse.rowsByKey.size == 2 && !browse.refreshing }
        val movies = browse.rowsByKey.values.single { it.type == "movie" }
        assertEquals("Test Library · Movies", movies.title)
        val film = movies.items.single()
        // The parenthesised part of the file name is not in the shown name, and the description is
        // read from the .txt beside the movie.
        assertEquals("Big Film", film.name)
        assertEquals("A film about a big film.", film.description)

        // Play: the item's stream is the server's file.
        val repo = ServerRepository(app)
        // The first stream of the single source is fetched with a plain OkHttp client, and its
        // bytes must equal the 4096-byte file.
        val stream = runBlocking { repo.streams("movie", film.id) }.single().streams.first()
        val bytes = OkHttpClient().newCall(Request.Builder().url(stream.url!!).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(server.movieFile.readBytes(), bytes)

        // Progress: a reported position comes back as the server's Continue Watching entry.
        runBlocking { repo.pushPlaybackProgress(film.id, 90_000L, 600_000L) }
        runBlocking { repo.pullRemoteContinueWatchingToLocal() }
        val resume = runBlocking { AppDatabase.getInstance(app).resumeDao().getResumePoint("addon_movie_${film.id}") }
        assertNotNull(resume)
        assertEquals(90_000L, resume!!.positionMs)
    }

    @Test
    fun leavingTheAddonPlayerLeavesTheServersResumePointThere() {
        val manager = Robolectric.buildActivity(ServerManagerActivity::class.java).setup().get()
        signIn(manager, ServerType.EMBY, server.base, server.user, server.password)
        waitFor { ServerStore(app).list().isNotEmpty() }
        val repo = ServerRepository(app)
        val film = runBlocking { repo.loadHomeRows() }.single { it.type == "movie" }.items.single()
        val url = runBlocking { repo.streams("movie", film.id) }.single().streams.first().url!!

        val player = Robolectric.buildActivity(AddonPlayerActivity::class.java,
            AddonPlayerActivity.createIntent(app, url, "addon_movie_${film.id}", film.name, mediaType = "movie", addonId = film.id)).setup()
        // The test waits until contentId2 is set before overriding the saved position and
        // duration.
        waitFor { player.get().contentId2 != null }
        // These fields are set directly so that the value the player reports on exit is known in
        // advance.
        player.get().savedPositionMs = 19_000L
        player.get().savedDurationMs = 30_000L
        // Taking the activity down through pause, stop and destroy is what sends the position to
        // the server.
        player.pause().stop().destroy()
        // The server's resume point (in ticks of 100 ns) is where the player stopped.
        val saved = ServerStore(app).list().single()
        val resume = Request.Builder().url("${server.base}/Users/${saved.userId}/Items/Resume?api_key=${saved.accessToken}").build()
        // 19000 ms × 10000 ticks per ms = 190000000 ticks, and the test polls the resume list
        // until that number appears.
        waitFor { OkHttpClient().newCall(resume).execute().use { it.body!!.string() }.contains("190000000") }
    }

    @Test
    fun onATvAFocusedCardFillsTheHeroAndItsClickOpensIt() {
        // Reporting the leanback feature makes the app take its TV path for this test.
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        val manager = Robolectric.buildActivity(ServerManagerActivity::class.java).setup().get()
        signIn(manager, ServerType.EMBY, server.base, server.user, server.password)
        waitFor { ServerStore(app).list().isNotEmpty() }
        val browse = Robolectric.buildActivity(ServersBrowseActivity::class.java).setup().get()
        waitFor { browse.rowsByKey.size == 2 && !browse.refreshing }
        val film = CatalogItem(browse.rowsByKey.values.single { it.type == "movie" }.items.single())
        browse.homeAdapter.onCardFocused(film)
        // Idling 200 ms lets any delayed hero update run; focus alone must fill the hero without
        // starting an activity.
        shadowOf(browse.mainLooper).idleFor(Duration.ofMillis(200))
        assertNull(shadowOf(browse).nextStartedActivity)
        assertEquals("Big Film", browse.textHeroTitle.text.toString())
        browse.homeAdapter.onCardClicked(film)
        // A click on the same card must open AddonDetailActivity.
        assertEquals(AddonDetailActivity::class.java.name, shadowOf(browse).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordSavesNothing() {
        val manager = Robolectric.buildActivity(ServerManagerActivity::class.java).setup().get()
        signIn(manager, ServerType.EMBY, server.base, server.user, "not-the-password")
        // The failure shows up only as a toast, so the test waits for it before checking that
        // nothing was saved.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Could not sign in. Check URL and credentials", ShadowToast.getTextOfLatestToast())
        assertTrue(ServerStore(app).list().isEmpty())
    }

    @Test
    fun plexServerIsAddedByAddressAndToken() {
        val manager = Robolectric.buildActivity(ServerManagerActivity::class.java).setup().get()
        // This dialog has two fields, address and token, and the server's password serves as the
        // token.
        manager.showPlexCredentialsDialog(null)
        val dialog = ShadowDialog.getLatestDialog()
        val fields = views(dialog, EditText::class.java)
        fields[0].setText(server.base)
        fields[1].setText(server.password)
        // The Connect button is found as the TextView that is not an EditText and reads "Connect".
        views(dialog, TextView::class.java).single { it !is EditText && it.text == "Connect" }.performClick()
        waitFor { ServerStore(app).list().isNotEmpty() }
        val saved = ServerStore(app).list().single()
        assertEquals(ServerType.PLEX, saved.type)
        // No display name typed: the dialog names a new Plex server "Plex Server".
        assertEquals("Plex Server", saved.name)

        val rows = runBlocking { ServerRepository(app).loadHomeRows() }
        assertEquals(listOf("Big Film"), rows.single { it.type == "movie" }.items.map { it.name })
        assertEquals(listOf("Demo Show"), rows.single { it.type == "series" }.items.map { it.name })
    }

    @Test
    fun aServerWhoseTokenCannotBeReadStaysAfterTheListIsSaved() {
        val store = ServerStore(app)
        // addOrUpdate returns the config with the id the store assigned.
        val saved = store.addOrUpdate(MediaServerConfig("", ServerType.JELLYFIN, "Den", server.base, "token"))
        // The stored token no longer decrypts (as after a key store reset).
        val prefs = app.getSharedPreferences("media_servers_store", Context.MODE_PRIVATE)
        val json = org.json.JSONArray(prefs.getString("servers_json", null))
        // This value cannot be decrypted.
        json.getJSONObject(0).put("accessToken", "enc:AAAA:BBBB")
        // apply updates the in-memory preferences at once, so the store reads the altered JSON
        // next.
        prefs.edit().putString("servers_json", json.toString()).apply()
        // setEnabled saves the whole list again, which is the step under test.
        store.setEnabled(saved.id, false)
        // Still listed, with no token, so that it asks for a new sign-in.
        assertEquals(listOf(saved.id to ""), store.list().map { it.id to it.accessToken })
    }

    /** Fills the sign-in dialog of [type] the way the user does and presses Connect. */
    private fun signIn(manager: ServerManagerActivity, type: ServerType, url: String, user: String, password: String) {
        // The three fields are filled in layout order: address, user and password.
        manager.showCredentialsDialog(type, null)
        val dialog = ShadowDialog.getLatestDialog()
        val fields = views(dialog, EditText::class.java)
        fields[0].setText(url)
        fields[1].setText(user)
        fields[2].setText(password)
        views(dialog, TextView::class.java).single { it !is EditText && it.text == "Connect" }.performClick()
    }

    /**
     * Walks the dialog's view tree depth first and collects views of the given type in tree order,
     * which is why fields[0] is the first field in the layout.
     */
    private fun <T : View> views(dialog: Dialog, type: Class<T>): List<T> {
        val out = ArrayList<T>()
        fun walk(view: View) {
            if (type.isInstance(view)) out += type.cast(view)!!
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        // The dialog must be showing, or window!! throws.
        walk(dialog.window!!.decorView)
        return out
    }
}
