package app.remoteconfig

import android.content.Context
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Job 6, remote configuration: the app document is fetched from its configured host
 * (https://edge.streaming.example/config/v1/app.json, here a loopback server), stored, and
 * becomes the effective config; a failed or invalid answer leaves the config as it was.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigRefreshTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = FixedHostsServer()
    private lateinit var restore: () -> Unit

    // The document RemoteConfig.refresh fetches, with the same name, paths and check.
    private val appDocument = RemoteDocument("app", "remote_config/app.json", "/config/v1/app.json", ConfigParseCheck)

    @Before
    fun pointTheConfigHostAtTheLoopbackServer() {
        restore = FixedHostsServer.route(httpClient, setOf(HOST), server.port)
        RemoteConfig.loadBundled(context)
    }

    @After
    fun putTheClientBack() {
        restore()
        server.close()
    }

    private fun serve(json: String) = server.put(HOST, "/config/v1/app.json", json)

    @Test
    fun aFetchedDocumentBecomesTheEffectiveConfig() {
        serve("""{"schemaVersion":1,"version":7,"minRefreshSeconds":7200,"values":{"epg.maxDays":"5","player.retries":3},"flags":{"live.rebufferLoop.enabled":true}}""")

        assertEquals(LocalConfigStore.UPDATED, appDocument.fetch(context, 0L))
        RemoteConfig.loadBundled(context)

        assertEquals(listOf("GET $HOST/config/v1/app.json"), server.requests)
        assertEquals(5L, RemoteConfig.getLong("epg.maxDays", 0L))
        assertEquals(3L, RemoteConfig.getLong("player.retries", 0L))
        assertEquals(7200L, RemoteConfig.current.refreshIntervalSeconds)
        assertEquals(true, RemoteConfig.current.isRebufferLoopEnabled())
        // A key the document lacks keeps its default.
        assertEquals(42L, RemoteConfig.getLong("absent", 42L))
    }

    @Test
    fun anUnchangedDocumentIsNotFetchedAgainAndTheRateLimitHolds() {
        serve("""{"schemaVersion":1,"values":{"epg.maxDays":5}}""")
        assertEquals(LocalConfigStore.UPDATED, appDocument.fetch(context, 0L))
        // The stored ETag is sent back; the unchanged document answers 304.
        assertEquals(LocalConfigStore.NOT_MODIFIED, appDocument.fetch(context, 0L))
        // Within the minimum interval no request is made at all.
        assertEquals(LocalConfigStore.SKIPPED, appDocument.fetch(context, 60 * 60 * 1000L))
        assertEquals(2, server.requests.size)
        RemoteConfig.loadBundled(context)
        assertEquals(5L, RemoteConfig.getLong("epg.maxDays", 0L))
    }

    @Test
    fun aFailedOrInvalidAnswerKeepsTheConfigInEffect() {
        serve("""{"schemaVersion":1,"values":{"epg.maxDays":5}}""")
        assertEquals(LocalConfigStore.UPDATED, appDocument.fetch(context, 0L))
        RemoteConfig.loadBundled(context)

        // The host fails.
        server.status = 503
        assertEquals(LocalConfigStore.FAILED, appDocument.fetch(context, 0L))
        // The host answers a document the config check refuses (no schema version).
        server.status = null
        serve("""{"values":{"epg.maxDays":9}}""")
        assertEquals(LocalConfigStore.FAILED, appDocument.fetch(context, 0L))
        // The host cannot be reached at all.
        server.close()
        assertEquals(LocalConfigStore.FAILED, appDocument.fetch(context, 0L))

        RemoteConfig.loadBundled(context)
        assertEquals(5L, RemoteConfig.getLong("epg.maxDays", 0L))
    }

    @Test
    fun withoutAnyGoodAnswerNothingIsCached() {
        server.status = 500
        assertEquals(LocalConfigStore.FAILED, appDocument.fetch(context, 0L))
        assertFalse(appDocument.getFile(context).isFile)
        assertNull(appDocument.readCached(context))
        assertFalse(File(context.filesDir, "remote_config/app.json.tmp").exists())
    }

    private companion object {
        const val HOST = "edge.streaming.example"
    }
}
