/*
 * Tests per-profile integration links, service status and the guards of the tracking sync. Each
 * test builds an IntegrationsStore on the Robolectric application, saves a config or status, and
 * checks what load, disconnect and readStatus return for that profile. The sync test runs the
 * suspend sync to completion under runBlocking and checks that the result is a refusal. The
 * scrobble test uses ScrobbleSync's cache directly, keyed by profile, service, action and item.
 */
package app.tracking

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Job 5: linking the tracking services of a profile (Trakt, Simkl, MDBList) and running the sync.
 * The services are sign-in services that the tests never reach: with no account and no Trakt link
 * the sync refuses and says why.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingServicesTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * The profile name keys every saved link and status; "Kids" is used below as a second, empty
     * profile.
     */
    private val profile = "Default"

    @Test
    fun traktSyncWithoutALinkIsRefusedWithItsReason() {
        val result = runBlocking { TraktSync.syncTraktData(app, profile, includeImages = true) }
        assertFalse(result.ok)
        assertEquals("Trakt is not connected for this profile.", result.message)
        // A refused sync counts nothing, so the summary stays at 0.
        assertEquals(0, result.summary.movies)
        // No shared Trakt link exists without a signed-in account.
        assertNull(SimklClient.forProfile(app, profile))
        assertNull(SimklClient.traktAuthFor(app, profile))
    }

    @Test
    fun mdblistLinksByApiKeyAndDisconnects() {
        val store = IntegrationsStore(app)
        store.saveIntegrations(profile, ProfileIntegrationsConfig(mdblist = MdbListIntegrationConfig(enabled = true, apiKey = "key-123")))
        val linked = store.loadIntegrations(profile).mdblist
        assertTrue(linked.isConfigured)
        assertEquals("key-123", linked.apiKey)
        // Another profile has its own links.
        assertFalse(store.loadIntegrations("Kids").mdblist.isConfigured)

        // The service is named "MDBList" here and read back as "mdblist"; the test expects both
        // spellings to reach the same entry.
        store.disconnect(profile, "MDBList")
        assertFalse(store.loadIntegrations(profile).mdblist.isConfigured)
        assertEquals("Disconnected", store.readStatus(profile, "mdblist").lastSuccessMessage)
    }

    @Test
    fun traktDisconnectKeepsTheClientAndDropsTheToken() {
        val store = IntegrationsStore(app)
        val trakt = TraktIntegrationConfig(enabled = true, clientId = "client", clientSecret = "secret", accessToken = "token", username = "me")
        store.saveIntegrations(profile, ProfileIntegrationsConfig(trakt = trakt))
        assertTrue(store.loadIntegrations(profile).trakt.isConfigured)

        // Disconnecting drops only the access token. The client id stays, and with the token
        // empty, isConfigured reads false.
        store.disconnect(profile, "trakt")
        val after = store.loadIntegrations(profile).trakt
        assertFalse(after.isConfigured)
        assertEquals("client", after.clientId)
        assertEquals("", after.accessToken)
    }

    @Test
    fun serviceStatusIsReadAsErrorOrSuccessByItsText() {
        val store = IntegrationsStore(app)
        store.saveStatus("simkl", "Scrobble failed (HTTP 500)", profile)
        // A message such as "Scrobble failed (HTTP 500)" is read as lastError, and the lookup with
        // "Simkl" finds the status saved as "simkl".
        assertEquals("Scrobble failed (HTTP 500)", store.readStatus(profile, "Simkl").lastError)
        store.saveStatus("simkl", "Synced watched history", profile)
        assertEquals("Synced watched history", store.readStatus(profile, "simkl").lastSuccessMessage)
        // A null message clears the entry, so readStatus gives back a default ServiceStatus().
        store.saveStatus("simkl", null, profile)
        assertEquals(ServiceStatus(), store.readStatus(profile, "simkl"))
    }

    @Test
    fun aScrobbleIsNotSentTwiceAtTheSameProgress() {
        ScrobbleSync.cacheScrobble(profile, "trakt", "pause", "movie:tt1:0", 40f)
        // After caching progress 40, the same pause at 40.5 counts as a repeat. A jump to 60, or a
        // different action ("stop") at 40, does not.
        assertTrue(ScrobbleSync.shouldSkipScrobble(profile, "trakt", "pause", "movie:tt1:0", 40.5f))
        assertFalse(ScrobbleSync.shouldSkipScrobble(profile, "trakt", "pause", "movie:tt1:0", 60f))
        assertFalse(ScrobbleSync.shouldSkipScrobble(profile, "trakt", "stop", "movie:tt1:0", 40f))
        assertTrue(ScrobbleSync.wasRecentlyScrobbled(profile, "trakt", "movie:tt1:0"))
        // The recent-scrobble mark is kept per service; a "trakt" scrobble does not mark the item
        // for "simkl".
        assertFalse(ScrobbleSync.wasRecentlyScrobbled(profile, "simkl", "movie:tt1:0"))
    }
}
