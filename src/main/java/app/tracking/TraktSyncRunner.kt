/*
 * Checks first whether a pull may run at all. If it may, it holds the profile's session lock and
 * fetches five parts in a fixed order, and each fetch runs only after the one before it succeeded.
 * The cache is written once, at the end. A refusal or any failed part leaves the cached state as
 * it was, and the returned SyncResult carries the current stats either way.
 */
package app.tracking

import android.content.Context
import app.kotlin.SyncCoordinator
import kotlinx.coroutines.sync.withLock

/**
 * One full Trakt pull for a profile: watched movies and episodes, hidden shows, watchlist and paused
 * playback, through the account's shared Trakt link when it is connected, else through the
 * profile's own Trakt connection. The result replaces the profile's TraktSyncCache state.
 */
internal object TraktSyncRunner {

    suspend fun run(appContext: Context, profileName: String, force: Boolean): SyncResult {
        val store = IntegrationsStore(appContext)
        val integrations = store.loadIntegrations(profileName)
        val client = SyncCoordinator.buildTraktSession(appContext, profileName)
        val shared = client?.getStatus(force)
        // False when there is no session, no status, or the shared link is not connected; in that
        // case the profile's own Trakt connection is used.
        val useStoredPipeline = shared?.connected == true
        val refusal = when {
            // The !! cannot throw here, because useStoredPipeline is only true when shared is
            // non-null.
            useStoredPipeline && !(shared!!.enabled && shared.history) -> "Trakt history sync is turned off for this profile."
            !useStoredPipeline && !integrations.trakt.isConfigured -> "Trakt is not connected for this profile."
            else -> null
        }
        if (refusal != null) {
            // A refusal returns the existing stats and saves no service status.
            return SyncResult(false, false, TraktSyncCache.getStats(appContext, profileName), refusal)
        }
        // Serializes runs for the same profile, so two pulls never fill and save the cache at the
        // same time.
        return TraktSync.getOrCreateSessionStore(profileName).withLock {
            val movies = HashMap<String, Long>()
            val moviesById = HashMap<Int, Long>()
            val episodes = HashMap<String, MutableMap<Int, MutableMap<Int, Long>>>()
            val episodesById = HashMap<Int, MutableMap<Int, MutableMap<Int, Long>>>()
            val showsById = HashMap<Int, String>()
            // Because of the &&, shows are not fetched when movies fail; both calls fill the local
            // maps in place.
            val watchedOk = TraktSync.syncWatchedMovies(appContext, profileName, useStoredPipeline, client, movies, moviesById) &&
                TraktSync.syncWatchedShows(appContext, profileName, useStoredPipeline, client, episodes, episodesById, showsById)
            // A null means this step failed or was skipped because an earlier step failed.
            val hidden = if (watchedOk) TraktSync.fetchHiddenShows(appContext, profileName, useStoredPipeline, client) else null
            val watchlist = if (hidden != null) TraktSync.syncWatchlist(appContext, profileName, useStoredPipeline, client) else null
            val playback = if (watchlist != null) TraktSync.syncPlayback(appContext, profileName, useStoredPipeline, client) else null
            // When any step is null, the old cache is kept untouched and only the failure status
            // is stored.
            if (hidden == null || watchlist == null || playback == null) {
                val message = "Trakt sync failed: Trakt did not answer."
                store.saveStatus("trakt", message, profileName)
                return@withLock SyncResult(false, false, TraktSyncCache.getStats(appContext, profileName), message)
            }
            val now = System.currentTimeMillis()
            // The stored activities are carried over unchanged, and the same now value is passed
            // for both trailing timestamps.
            TraktSyncCache.saveState(
                appContext, profileName, movies, moviesById, episodes, episodesById, showsById,
                hidden.first, hidden.second, playback, watchlist,
                TraktSyncCache.getActivities(appContext, profileName), now, now,
            )
            store.saveStatus("trakt", "Synced", profileName)
            SyncResult(true, true, TraktSyncCache.getStats(appContext, profileName), "Trakt synced")
        }
    }
}
