package app.kotlin

import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import app.tracking.SimklClient
import app.tracking.TrackingMediaItem
import kotlinx.coroutines.flow.Flow
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.worker.EpgSyncWorker
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.search.SearchActivity

/**
 * Shared static entry points for the background sync jobs and the screens they open; the guide
 * members delegate to EpgSyncWorker, the playlist members to PlaylistRefreshWorker.
 */
class SyncCoordinator {
    companion object {
        /** Queues a guide update for every playlist after [delaySeconds]; manual runs skip the deferral checks. */
        @JvmStatic
        fun scheduleEpgBulkSync(delaySeconds: Int, context: Context, manual: Boolean) =
            EpgSyncWorker.scheduleEpgBulkSync(delaySeconds, context, manual)

        /** Schedules the periodic guide update every [intervalHours]. */
        @JvmStatic
        fun scheduleEpgSync(intervalHours: Int, context: Context, replace: Boolean) =
            EpgSyncWorker.schedule(intervalHours, context, replace)

        @JvmStatic
        fun buildEpgRefreshRequest(context: Context, playlistId: Long): OneTimeWorkRequest =
            EpgSyncWorker.buildRefreshRequest(context, playlistId)

        /** Drops queued guide updates and stops the running one. */
        @JvmStatic
        fun cancelEpgUpdate(context: Context) = EpgSyncWorker.cancelUpdates(context)

        @JvmStatic
        fun cancelEpgRequests(context: Context) = EpgSyncWorker.cancelUpdates(context)

        @JvmStatic
        fun cancelRunningEpgWorker() {
            EpgSyncWorker.instance?.running?.cancel()
        }

        /** Refreshes the playlist every [intervalHours] hours; 0 or less cancels the periodic refresh. */
        @JvmStatic
        fun schedulePlaylistRefresh(intervalHours: Int, playlistId: Long, context: Context, replace: Boolean) =
            PlaylistRefreshWorker.schedulePeriodic(context, playlistId, intervalHours, replace)

        /**
         * Queues one refresh of the playlist now. [epgOnly] refreshes its guide alone, and
         * [isPriority] asks for expedited work.
         */
        @JvmStatic
        @JvmOverloads
        fun enqueuePlaylistRefreshWithDefaults(
            context: Context,
            playlistId: Long,
            epgOnly: Boolean = false,
            isPriority: Boolean = false,
        ) = PlaylistRefreshWorker.enqueue(
            context,
            playlistId,
            expeditedIfPossible = isPriority,
            includeLive = !epgOnly,
            includeVod = !epgOnly,
            includeEpg = epgOnly,
        )

        /** The state of the playlist's queued and running refreshes. */
        @JvmStatic
        fun workInfoFlow(context: Context, playlistId: Long): Flow<List<WorkInfo>> =
            PlaylistRefreshWorker.workInfoFlow(context, playlistId)

        /** Opens the search screen. */
        @JvmStatic
        fun searchIntent(context: Context): Intent = Intent(context, SearchActivity::class.java)

        /** The add-on player intent for one stream; see AddonPlayerActivity.createIntent. */
        @JvmStatic
        @JvmOverloads
        fun buildAddonPlayerIntentWithDefaults(
            context: Context,
            streamUrl: String,
            contentId: String?,
            title: String,
            posterUrl: String? = null,
            backdropUrl: String? = null,
            logo: String? = null,
            rating: String? = null,
            meta: String? = null,
            cast: String? = null,
            director: String? = null,
            synopsis: String? = null,
            mediaType: String? = null,
            addonId: String? = null,
            season: Int = -1,
            episode: Int = -1,
            episodeTitle: String? = null,
            episodeThumbnail: String? = null,
            imdbId: String? = null,
            tmdbId: Int = 0,
        ): Intent = AddonPlayerActivity.createIntent(
            context, streamUrl, contentId, title, posterUrl, backdropUrl, logo, rating, meta, cast, director,
            synopsis, mediaType, addonId, season, episode, episodeTitle, episodeThumbnail, imdbId, tmdbId,
        )

        /**
         * The tracking item for an add-on title. Add-on ids carry the IMDb id first ("tt0903747"
         * or "tt0903747:1:2") or a TMDB id ("tmdb:1396"); ids passed in win over those.
         */
        @JvmStatic
        fun parseAddonContentId(
            contentId: String,
            title: String,
            isSeries: Boolean,
            season: Int?,
            episode: Int?,
            episodeTitle: String?,
            year: Int?,
            imdbId: String?,
            tmdbId: Int?,
        ): TrackingMediaItem {
            val head = contentId.substringBefore(':')
            val imdbFromId = head.takeIf { it.startsWith("tt") }
            val tmdbFromId = if (head == "tmdb") contentId.substringAfter(':').substringBefore(':').toIntOrNull() else null
            return TrackingMediaItem(
                isSeries, title, year, imdbId ?: imdbFromId, tmdbId ?: tmdbFromId, season, episode, episodeTitle,
            )
        }

        @JvmStatic
        fun parseAddonContentIdWithDefaults(
            contentId: String, title: String, isSeries: Boolean, season: Int?, episode: Int?,
            episodeTitle: String?, year: Int?, imdbId: String?, tmdbId: Int?,
        ): TrackingMediaItem = parseAddonContentId(contentId, title, isSeries, season, episode, episodeTitle, year, imdbId, tmdbId)

        @JvmStatic
        fun buildWatchEntry(
            contentId: String, title: String, isSeries: Boolean, season: Int?, episode: Int?,
            episodeTitle: String?, year: Int?, imdbId: String?, tmdbId: Int?,
        ): TrackingMediaItem = parseAddonContentId(contentId, title, isSeries, season, episode, episodeTitle, year, imdbId, tmdbId)

        /**
         * The account's shared Trakt client for [profileId], or null when no account is signed
         * in (callers then use the profile's own integration settings).
         */
        @JvmStatic
        fun buildTraktSession(context: Context, profileId: String): SimklClient? {
            val accountId = AccountSessionStore(context).readEmail() ?: return null
            return SimklClient(context, accountId, profileId, Pair(accountId, profileId))
        }

        /** A failed Trakt request is no longer in flight, so the next call may try again. */
        @JvmStatic
        fun cacheTraktFailure(key: Pair<String, String>, error: Exception) {
            SimklClient.inFlight.remove(key)
        }

        /**
         * True while the app is on screen: automatic guide updates wait, and running ones pace
         * their writes, so they do not compete with the UI.
         */
        @JvmStatic
        fun isAppReady(): Boolean = IptvApplication.isInForeground
    }
}
