package app.kotlin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncCoordinatorTest {
    @Test
    fun addonIdsGiveTrackingIds() {
        // An IMDb id heads the add-on id, also for an episode ("tt…:season:episode").
        val episode = SyncCoordinator.parseAddonContentId("tt0903747:1:2", "Show", true, 1, 2, "Pilot", 2008, null, null)
        assertEquals("tt0903747", episode.normalizedImdbId())
        assertEquals("ep:tt0903747:1:2", episode.cacheKey())

        val tmdb = SyncCoordinator.parseAddonContentId("tmdb:1396", "Film", false, null, null, null, 2010, null, null)
        assertNull(tmdb.imdbId)
        assertEquals(1396, tmdb.tmdbId)
        assertTrue(tmdb.hasValidIds())

        // Ids passed in win over the ones in the add-on id.
        val given = SyncCoordinator.parseAddonContentId("tt1:1:1", "Show", true, 1, 1, null, null, "tt2", 7)
        assertEquals("tt2", given.imdbId)
        assertEquals(7, given.tmdbId)

        // Other ids carry none, so only the title keys the item.
        val local = SyncCoordinator.buildWatchEntry("vod_12", "Local", false, null, null, null, 1999, null, null)
        assertEquals("movie:local:1999", local.cacheKey())
    }
}
