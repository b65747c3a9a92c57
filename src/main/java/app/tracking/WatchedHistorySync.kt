/*
 * Pushes one watched title to up to three history services in turn: Trakt, then Simkl, then
 * MDBList. Trakt goes through a built session when that session reports connected, and otherwise
 * falls back to a direct token-based post if history sync is configured. Simkl and MDBList each
 * run only when their own settings allow it. A service is skipped if this item's cache key was
 * recently scrobbled for it. A success caches the key and, for all but Trakt's session path, saves
 * a status message.
 */
package app.tracking

import android.content.Context
import app.kotlin.SyncCoordinator
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class WatchedHistorySync(
    private val item: TrackingMediaItem,
    private val context: Context,
    private val accountName: String
) {
    /**
     * Suspends for the whole run, so callers must be in a coroutine.
     */
    suspend fun run() {
        sync()
    }

    private suspend fun sync() {
        if (!item.hasValidIds()) return
        if (item.isEpisode) {
            // A null season counts as 0, so an episode with no season, or season 0, returns before
            // any service is contacted.
            if ((item.season ?: 0) <= 0) return
            if ((item.episode ?: 0) <= 0) return
        }

        val store = IntegrationsStore(context)
        val integrations = store.loadIntegrations(accountName)

        val session = SyncCoordinator.Companion.buildTraktSession(context, accountName)
        val capabilities = session?.getStatus(false)
        val traktConfig = integrations.trakt
        // When the session is connected, the fallback post is never tried, even if the session's
        // status has enabled or history switched off.
        if (session != null && capabilities?.connected == true) {
            if (capabilities.enabled && capabilities.history) {
                val cacheKey = item.cacheKey()
                if (!ScrobbleSync.wasRecentlyScrobbled(accountName, "trakt", cacheKey)) {
                    // The key is cached only when postEvent returns true, so a failed post is
                    // attempted again on a later run.
                    if (session.postEvent("history", item, null, null, null)) {
                        ScrobbleSync.cacheScrobble(accountName, "trakt", "history", cacheKey, 100f)
                        ScrobbleSync.recordWatched(context, accountName, "history", item, 100f)
                    }
                }
            }
        } else if (traktConfig.isConfigured && traktConfig.historySyncEnabled) {
            val cacheKey = item.cacheKey()
            if (!ScrobbleSync.wasRecentlyScrobbled(accountName, "trakt", cacheKey)) {
                // Failures are swallowed so the remaining services still get synced
                runCatching {
                    val token = ScrobbleSync.getFreshToken(store, accountName, traktConfig)
                    // A null token skips the post quietly, with no status saved.
                    if (token != null) {
                        val body = ScrobbleSync.buildWatchedTitleBody(item)
                        val request = { ScrobbleSync.traktPost("sync/history", traktConfig, token, body) }
                        val code = ScrobbleSync.retryRequest(2, request)
                        // Only codes 200 to 299 count as success. For example, 201 caches the
                        // item, while 409 leaves it uncached.
                        if (code in 200..299) {
                            ScrobbleSync.cacheScrobble(accountName, "trakt", "history", cacheKey, 100f)
                            ScrobbleSync.recordWatched(context, accountName, "history", item, 100f)
                            store.saveStatus("trakt", "Synced watched history", accountName)
                        }
                    }
                }
            }
        }

        // Simkl runs whatever happened with Trakt above.
        val simkl = store.withSimklGrant(accountName, integrations.simkl)
        if (simkl.isConnected && simkl.historySyncEnabled) {
            val cacheKey = item.cacheKey()
            if (!ScrobbleSync.wasRecentlyScrobbled(accountName, "simkl", cacheKey)) {
                runCatching {
                    val body = ScrobbleSync.buildWatchedTitleBody(item)
                    val code = ScrobbleSync.sendWithTokenRetry(
                        store, accountName, simkl, "sync/history", ScrobbleSync.gson.toJson(body), 2
                    )
                    // Unlike the Trakt branches, a Simkl success caches the key but does not call
                    // recordWatched.
                    if (code in 200..299) {
                        ScrobbleSync.cacheScrobble(accountName, "simkl", "history", cacheKey, 100f)
                        store.saveStatus("simkl", "Synced watched history", accountName)
                    }
                }
            }
        }

        val mdblist = integrations.mdblist
        if (!mdblist.isConfigured || !mdblist.historySyncEnabled || !item.hasValidIds()) {
            return
        }
        val cacheKey = item.cacheKey()
        if (ScrobbleSync.wasRecentlyScrobbled(accountName, "mdblist", cacheKey)) {
            return
        }
        // runCatching also catches a failure from the `!!` when the URL is parsed.
        runCatching {
            val body = ScrobbleSync.buildWatchedBody(item)
            val url = "https://api.mdblist.com/sync/watched"
                .toHttpUrlOrNull()!!
                .newBuilder()
                .addQueryParameter("apikey", mdblist.apiKey.trim())
                .build()
            val code = ScrobbleSync.retryRequest(
                2,
                { ScrobbleSync.postJson(url.toString(), body) }
            )
            if (code in 200..299) {
                ScrobbleSync.cacheScrobble(accountName, "mdblist", "history", cacheKey, 100f)
                store.saveStatus("mdblist", "Synced watched history", accountName)
            }
        }
    }
}
