/*
 * Sends account-scoped tracking requests through AccountApiClient and turns the replies into
 * connection status, activity data, bucket pages or event outcomes. Every call goes through
 * request, which checks that the signed-in email still matches accountId. Connection status is
 * cached per key in a map shared by all instances in the process. parseStatus stores each parsed
 * status for 60 seconds, and getStatus stores a shorter-lived fallback after a failure.
 * Cancellation is rethrown, and other failures become null or false.
 */
package app.tracking

import android.content.Context
import android.os.SystemClock
import app.kotlin.SyncCoordinator
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.AccountSessionStore

class SimklClient(
    private val context: Context,
    private val accountId: String,
    private val clientId: String,
    private val key: Pair<String, String>,
) {
    /**
     * Created on the first request and then reused by this instance.
     */
    private val service = lazy { AccountApiClient(context) }

    // The account must still be active both before and after the request.
    suspend fun request(endpoint: String, body: JsonObject): JsonObject {
        check(AccountSessionStore(context).readEmail() == accountId)
        // When no session is stored, the token is sent as an empty string. The reply is cast to
        // JsonObject, so any other reply type throws.
        val response = service.value.requestTraktPairing(
            token = AccountSessionStore(context).readSession()?.token.orEmpty(),
            profileId = clientId,
            action = endpoint,
            payload = body,
        ) as JsonObject
        check(AccountSessionStore(context).readEmail() == accountId)
        return response
    }

    suspend fun getStatus(force: Boolean): ConnectionStatus? {
        val cached = statusCache[key]
        val now = SystemClock.elapsedRealtime()
        // A fresh entry is returned even when its status is null. So after a failure with no
        // earlier status, no new request is made for 5 seconds.
        if (!force && cached != null && cached.expires > now) return cached.status
        try {
            val response = request("status", JsonObject())
            // On success, parseStatus writes the cache. A reply with an unknown status gives null
            // and leaves the cache unchanged.
            inFlight.remove(key)
            return parseStatus(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SyncCoordinator.cacheTraktFailure(key, e)
        }
        // A forced call returns null on failure and leaves the cache untouched.
        if (force) return null
        val fallback = cached?.status
        // For example, if a status was cached, it is kept for another 30,000 ms; if none was
        // known, null is cached for 5,000 ms.
        statusCache[key] = Cached(
            fallback,
            SystemClock.elapsedRealtime() + if (fallback == null) 5_000 else 30_000,
        )
        return fallback
    }

    suspend fun fetchActivities(): JsonObject? = try {
        request("activities", JsonObject()).also { inFlight.remove(key) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SyncCoordinator.cacheTraktFailure(key, e)
        null
    }

    /**
     * Sends the bucket name and page number. Any failure, including a changed account, is reported
     * and gives null.
     */
    suspend fun pullBucket(bucket: String, page: Int): JsonObject? = try {
        val body = JsonObject().apply {
            addProperty("bucket", bucket)
            addProperty("page", page)
        }
        request("pull", body).also { inFlight.remove(key) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SyncCoordinator.cacheTraktFailure(key, e)
        null
    }

    suspend fun postEvent(
        action: String,
        item: TrackingMediaItem?,
        progress: Float?,
        mediaType: String?,
        localId: Long?,
    ): Boolean = try {
        val event = if (action == "playback_remove") {
            // Removal needs only a positive local id. A zero, negative or null id returns false
            // before any request is made.
            val id = localId?.takeIf { it > 0L } ?: return false
            JsonObject().apply {
                addProperty("action", "playback_remove")
                addProperty("playbackId", id)
            }
        } else {
            item ?: return false
            // For example, an episode item with mediaType "show" and season 2 becomes "movie", so
            // the season is sent without an episode. With mediaType null it stays "episode", and a
            // missing season or episode is sent as 1.
            val activeMediaType = if (item.isEpisode && mediaType != "show") "episode" else "movie"
            // Negative seasons and non-positive episodes are dropped, while season 0 is kept.
            val season = item.season?.takeIf { it >= 0 }
            val episode = item.episode?.takeIf { it > 0 }
            val includesSeason = activeMediaType == "episode" || mediaType == "show"
            JsonObject().apply {
                addProperty("action", action)
                addProperty("title", item.title.take(512))
                item.year?.let { addProperty("year", it) }
                item.normalizedImdbId()?.let { addProperty("imdb", it) }
                item.tmdbId?.let { addProperty("tmdb", it) }
                mediaType?.let { addProperty("mediaType", it) }
                if (activeMediaType == "episode") {
                    addProperty("season", season ?: 1)
                    addProperty("episode", episode ?: 1)
                } else if (includesSeason && season != null) {
                    addProperty("season", season)
                }
                progress?.let { addProperty("progress", it) }
            }
        }
        val body = JsonObject().apply { add("event", event) }
        val response = request("event", body)
        when (response.get("status")?.asString) {
            "tracked" -> true
            "skipped" -> {
                // Dropping the cached status makes the next non-forced getStatus call query the
                // server again.
                statusCache.remove(key)
                false
            }
            "disconnected" -> {
                // Refreshes the cache with the disconnected status for 60 seconds; the returned
                // value is not used here.
                parseStatus(response)
                false
            }
            else -> false
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any failure, including a changed account, gives false and is not passed to
        // SyncCoordinator.
        false
    }

    fun parseStatus(response: JsonObject): ConnectionStatus? {
        val status = when (response.get("status")?.asString) {
            "connected" -> true
            "disconnected" -> false
            else -> return null
        }
        // A missing flag counts as false.
        val enabled = response.get("enabled")?.asBoolean == true
        val scrobble = response.get("scrobble")?.asBoolean == true
        val history = response.get("history")?.asBoolean == true
        val pinRequired = response.get("pinRequired")?.asBoolean == true
        val addonAuthEnabled = response.get("pairingAvailable")?.asBoolean == true
        val value = ConnectionStatus(
            status,
            enabled,
            scrobble,
            history,
            pinRequired,
            addonAuthEnabled,
        )
        statusCache[key] = Cached(
            value,
            SystemClock.elapsedRealtime() + 60_000,
        )
        return value
    }

    companion object {
        // Last known connection status per account, with its expiry time.
        val statusCache = ConcurrentHashMap<Pair<String, String>, Cached>()
        /**
         * Each successful request removes this client's key.
         */
        val inFlight = ConcurrentHashMap<Pair<String, String>, Any>()

        /** The shared Trakt client of a profile; null while no account is signed in. */
        fun forProfile(context: Context, profileName: String): SimklClient? =
            SyncCoordinator.buildTraktSession(context, profileName)

        /** The last known shared Trakt link of a profile, or null when none is known yet. */
        fun traktAuthFor(context: Context, profileName: String): ConnectionStatus? {
            // Expiry is not checked here, so a stale status, or a cached null, can be returned.
            val accountId = AccountSessionStore(context).readEmail() ?: return null
            return statusCache[Pair(accountId, profileName)]?.status
        }
    }
}
