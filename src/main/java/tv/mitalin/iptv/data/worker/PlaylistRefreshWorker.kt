/*
 * Refreshes one playlist through WorkManager. Callers queue a one-off or periodic request whose
 * input data carries the playlist id and the live, VOD and guide flags; doWork reads them back and
 * calls refresh. refresh marks the playlist as active, records status text in the playlist
 * settings and the per-section store, and lets load fetch and save the catalogue for the playlist
 * type. The parseResults map is shared state: an entry stored before queueing is used, once, in
 * place of a download. Every run that reaches its end, successful or not, ends with an app-local
 * completion broadcast.
 */
package tv.mitalin.iptv.data.worker

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ApiClient
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.M3uParser
import tv.mitalin.iptv.data.ParseResult
import tv.mitalin.iptv.data.PlaylistRefreshStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.describeGuideError
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity

/**
 * Loads one playlist from its source into the on-disk catalogue: an Xtream panel (type 0: live
 * categories and channels, and the VOD and series listings), an M3U by URL (type 1) or from a
 * file (type 2: groups and channels, and the guide URL the M3U names), or a portal (type 3: its
 * genres and channels). The in-memory channel cache of the playlist is dropped afterwards.
 */
class PlaylistRefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * The flags that are missing from the input default to live and VOD on and the guide off, so
     * the requests from enqueuePlaylistRefresh and schedulePeriodic carry only some of them.
     */
    override suspend fun doWork(): Result {
        val playlistId = inputData.getLong(KEY_PLAYLIST_ID, -1L)
        // A missing id reads as -1, so a request built without one fails at once, before any
        // broadcast.
        if (playlistId <= 0L) return Result.failure()
        return try {
            // If the playlist row no longer exists, refresh returns quietly and this run still
            // counts as a success.
            refresh(
                applicationContext,
                playlistId,
                inputData.getBoolean(KEY_INCLUDE_LIVE, true),
                inputData.getBoolean(KEY_INCLUDE_VOD, true),
            )
            // The guide sync is queued only after the catalogue has loaded, because a thrown error
            // skips this line.
            if (inputData.getBoolean(KEY_INCLUDE_EPG, false)) EpgSyncWorker.enqueueSync(applicationContext)
            broadcastRefreshComplete(playlistId, true)
            Result.success()
        } catch (error: Exception) {
            // Cancellation is rethrown so that WorkManager sees a stopped worker and not a failed
            // one.
            if (error is kotlinx.coroutines.CancellationException) throw error
            // The failure path sends the same final broadcast as success, so listeners are
            // released either way and must read the stored status text to learn the outcome.
            broadcastRefreshComplete(playlistId, true)
            Result.failure()
        }
    }

    // Tells the screens that wait on this playlist (login, settings, home) that a refresh ended;
    // setPackage limits delivery to this app's own receivers.
    private fun broadcastRefreshComplete(playlistId: Long, isFinal: Boolean) {
        // The action string and extra names are the contract with the receivers; changing them
        // here alone would leave those screens waiting.
        applicationContext.sendBroadcast(
            Intent("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE")
                .putExtra("extra_playlist_id", playlistId)
                .putExtra("extra_is_final", isFinal)
                .setPackage(applicationContext.packageName)
        )
    }

    companion object {
        private const val KEY_PLAYLIST_ID = "playlist_id"
        private const val KEY_INCLUDE_LIVE = "include_live"
        private const val KEY_INCLUDE_VOD = "include_vod"
        private const val KEY_INCLUDE_EPG = "include_epg"

        /** M3U contents already read (by the add-playlist dialog), used instead of a download. */
        @JvmField val parseResults = ConcurrentHashMap<Long, ParseResult>()

        /** The playlists being refreshed now. */
        @JvmField val activePlaylistIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()

        /**
         * The one-off and periodic work names are both built from this base, so each playlist has
         * at most one queued one-off refresh and one periodic schedule.
         */
        private fun workName(playlistId: Long) = "playlist_refresh_$playlistId"

        // The one-off refresh, whose progress the login and settings screens watch by this name.
        private fun nowWorkName(playlistId: Long) = "${workName(playlistId)}_now"

        @JvmStatic
        @JvmOverloads
        fun enqueue(
            context: Context,
            playlistId: Long,
            expeditedIfPossible: Boolean = false,
            includeLive: Boolean = true,
            includeVod: Boolean = true,
            includeEpg: Boolean = false,
        ) {
            // With expeditedIfPossible set, the request runs expedited while quota lasts, and as
            // ordinary work after that instead of being rejected.
            val request = OneTimeWorkRequestBuilder<PlaylistRefreshWorker>()
                .setInputData(
                    workDataOf(
                        KEY_PLAYLIST_ID to playlistId,
                        KEY_INCLUDE_LIVE to includeLive,
                        KEY_INCLUDE_VOD to includeVod,
                        KEY_INCLUDE_EPG to includeEpg,
                    )
                )
                .apply { if (expeditedIfPossible) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) }
                .build()
            // REPLACE cancels any one-off refresh of this playlist that is queued or running and
            // puts this one in its place.
            WorkManager.getInstance(context).enqueueUniqueWork(nowWorkName(playlistId), ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * Queues a refresh with every default: not expedited, live and VOD on, guide off.
         */
        @JvmStatic
        fun enqueueRefresh(context: Context, playlistId: Long) = enqueue(context, playlistId)

        /** Queues a refresh; without [replaceExisting] one already queued or running is kept. */
        @JvmStatic
        fun enqueuePlaylistRefresh(context: Context, playlistId: Long, replaceExisting: Boolean, iptv: Boolean) {
            // No live flag is set, so live channels always load, and iptv decides only whether VOD
            // and series load.
            val request = OneTimeWorkRequestBuilder<PlaylistRefreshWorker>()
                .setInputData(workDataOf(KEY_PLAYLIST_ID to playlistId, KEY_INCLUDE_VOD to iptv))
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                nowWorkName(playlistId),
                if (replaceExisting) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request,
            )
        }

        /**
         * Replaces any pending refresh and loads VOD and series as well.
         */
        @JvmStatic
        fun enqueuePlaylistRefreshWithDefaults(context: Context, playlistId: Long) =
            enqueuePlaylistRefresh(context, playlistId, true, true)

        /** Refreshes the playlist every [intervalHours] hours (none when 0 or less). */
        @JvmStatic
        fun schedulePeriodic(context: Context, playlistId: Long, intervalHours: Int, replace: Boolean) {
            // The periodic name is rebuilt in the same way in cancel, so both must change
            // together.
            val name = "${workName(playlistId)}_periodic"
            val manager = WorkManager.getInstance(context)
            // An interval of zero or less turns off any existing schedule instead of queueing one.
            if (intervalHours <= 0) {
                manager.cancelUniqueWork(name)
                return
            }
            val request = PeriodicWorkRequestBuilder<PlaylistRefreshWorker>(intervalHours.toLong(), TimeUnit.HOURS)
                .setInputData(workDataOf(KEY_PLAYLIST_ID to playlistId))
                .build()
            // UPDATE changes the schedule that is already queued, KEEP leaves it as it is; only
            // the playlist id goes into the input, so every periodic run loads live and VOD and
            // skips the guide.
            manager.enqueueUniquePeriodicWork(
                name,
                if (replace) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        @JvmStatic
        fun cancel(context: Context, playlistId: Long) {
            val manager = WorkManager.getInstance(context)
            // Both work names are cancelled and any pre-read M3U is dropped, so none of them can
            // reload a removed playlist later.
            manager.cancelUniqueWork(nowWorkName(playlistId))
            manager.cancelUniqueWork("${workName(playlistId)}_periodic")
            parseResults.remove(playlistId)
        }

        /**
         * Watches only the one-off work name, so periodic runs do not show up in this flow.
         */
        @JvmStatic
        fun workInfoFlow(context: Context, playlistId: Long): Flow<List<WorkInfo>> =
            WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(nowWorkName(playlistId))

        /** Loads the playlist into the catalogue and notes the outcome in its settings. */
        @JvmStatic
        suspend fun refresh(context: Context, playlistId: Long, includeLive: Boolean, includeVod: Boolean) =
            withContext(Dispatchers.IO) {
                val dao = AppDatabase.getInstance(context).playlistDao()
                val playlist = dao.getById(playlistId) ?: return@withContext
                val settingsStore = PlaylistSettingsStore(context)
                // The playlist is marked active before any status is written, and the finally
                // block below clears the mark on every exit path, including a thrown error.
                activePlaylistIds.add(playlistId)
                settingsStore.updateSettings(playlistId) { it.copy(lastRefreshStatusText = "Updating...") }
                // The per-section status the playlist's settings page shows (Movies and Series load only from a panel).
                val attempts = PlaylistRefreshStore(context, playlistId)
                val run = System.currentTimeMillis().toString()
                // Movies and Series are reported as updating only when VOD was asked for and the
                // playlist is an Xtream panel (type 0), the only type whose load fetches them.
                attempts.startUpdate(run, includeLive, includeVod && playlist.type == 0, false)
                try {
                    load(context, playlist, includeLive, includeVod)
                    settingsStore.updateSettings(playlistId) {
                        it.copy(lastRefreshUnix = System.currentTimeMillis() / 1000L, lastRefreshStatusText = "Updated")
                    }
                    attempts.finishUpdate(run, "Updated", "Updated")
                } catch (error: Exception) {
                    val status = "Failed: ${describeGuideError(error)}"
                    settingsStore.updateSettings(playlistId) { it.copy(lastRefreshStatusText = status) }
                    attempts.finishUpdate(run, status, "Update failed")
                    // The status is written before the error is rethrown, so doWork still sees the
                    // failure.
                    throw error
                } finally {
                    activePlaylistIds.remove(playlistId)
                    // Removing the in-memory channel list makes the next reader load the freshly
                    // saved catalogue.
                    ChannelCache.getInstance(context).removePlaylist(playlistId)
                }
            }

        /**
         * A section loads only when both the flag in the request and the playlist's own setting
         * allow it.
         */
        private suspend fun load(context: Context, playlist: PlaylistEntity, includeLive: Boolean, includeVod: Boolean) {
            val cache = CatalogueCache(context)
            val settings = PlaylistSettingsStore(context).getSettings(playlist.id)
            val password = SecureStringStore.decrypt(context, playlist.password)
            when (playlist.type) {
                0 -> {
                    // The server URL loses any trailing slashes before the client gets it.
                    val client = XtreamClient(playlist.serverUrl.trimEnd('/'), playlist.username, password, settings.userAgent, settings.backupHosts)
                    // A refused login fails here with the client's own reason, as when the playlist is added.
                    client.authenticate(false, false)
                    if (includeLive && settings.includeLive) {
                        cache.saveCategories(playlist.id, client.getLiveCategories())
                        // Stream format setting 1 selects HLS (m3u8) URLs; any other value selects
                        // ts.
                        val format = if (settings.streamFormat == 1) "m3u8" else "ts"
                        cache.saveChannels(playlist.id, "all_xtream_channels", client.getLiveStreams(null, format))
                    }
                    if (includeVod && settings.includeVod) {
                        cache.saveVodCategories(playlist.id, client.getVodCategories())
                        cache.saveVodStreams(playlist.id, client.getVodStreams(null))
                        cache.saveSeriesCategories(playlist.id, client.getSeriesCategories())
                        cache.saveSeries(playlist.id, client.getSeriesStreams(null))
                    }
                }
                // Portal playlists (type 3) have no live or VOD switches here; their genres and
                // channels load on every run.
                3 -> {
                    val api = ApiClient(playlist.serverUrl, password)
                    cache.saveCategories(playlist.id, api.fetchGenres())
                    cache.saveChannels(playlist.id, "all_m3u_channels", api.fetchChannels())
                }
                else -> {
                    // The branch covers types 1, 2 and any other value. A stored parse result is
                    // taken out of the map as it is used, so only the first refresh after the
                    // dialog skips the download.
                    val parsed = parseResults.remove(playlist.id) ?: readM3u(context, playlist, settings.userAgent)
                    cache.saveCategories(playlist.id, parsed.categories)
                    cache.saveChannels(playlist.id, "all_m3u_channels", parsed.channels)
                    // The guide the M3U names becomes the playlist's guide when it has none; the
                    // others are added to its extra guide URLs.
                    val guides = parsed.epgUrls
                    if (guides.isNotEmpty()) {
                        // Example: a playlist with no guide and an M3U naming [A, B] gets A as its
                        // guide and B added to its extras; a playlist with guide X instead gets
                        // both A and B added as extras.
                        val primary = playlist.epgUrl.ifBlank { guides.first() }
                        if (playlist.epgUrl.isBlank()) {
                            AppDatabase.getInstance(context).playlistDao().update(playlist.copy(epgUrl = primary))
                        }
                        val extra = guides.filter { it != primary }
                        if (extra.isNotEmpty()) {
                            PlaylistSettingsStore(context).updateSettings(playlist.id) {
                                // distinct() keeps a URL that was already in the extra list from
                                // being added a second time on a later refresh.
                                it.copy(additionalEpgUrls = (it.additionalEpgUrls + extra).distinct())
                            }
                        }
                    }
                }
            }
        }

        /** Reads the M3U of a URL (gzip too) or, for a file playlist, of its document. */
        private fun readM3u(context: Context, playlist: PlaylistEntity, userAgent: String): ParseResult {
            // File playlists (type 2) store a content URI in serverUrl, so they are opened through
            // the content resolver instead of over the network.
            if (playlist.type == 2) {
                val stream = context.contentResolver.openInputStream(Uri.parse(playlist.serverUrl))
                    ?: throw java.io.IOException("This file could not be opened.")
                return stream.use { M3uParser.parse(ungzip(it)) }
            }
            val connection = URL(playlist.serverUrl).openConnection() as HttpURLConnection
            // The connect timeout is 25 seconds and the read timeout three minutes, which leaves
            // room for slow downloads of large lists.
            connection.connectTimeout = 25_000
            connection.readTimeout = 180_000
            // A blank user-agent setting falls back to the fixed agent string given here.
            connection.setRequestProperty("User-Agent", userAgent.ifBlank { "IPTVSmartersPro" })
            // Because this header is set by hand, the body can arrive compressed, and ungzip
            // checks for that before parsing.
            connection.setRequestProperty("Accept-Encoding", "gzip")
            try {
                // Any response outside 2xx becomes an IOException, and its message carries the
                // HTTP status code.
                if (connection.responseCode !in 200..299) throw java.io.IOException("Playlist returned HTTP ${connection.responseCode}")
                return connection.inputStream.use { M3uParser.parse(ungzip(it)) }
            } finally {
                connection.disconnect()
            }
        }

        // Gzip is recognised by its two magic bytes.
        private fun ungzip(input: InputStream): InputStream {
            val buffered = BufferedInputStream(input)
            buffered.mark(2)
            // read() returns bytes as 0–255, so the comparison with 0x8b works. An empty stream
            // returns -1 and is treated as not compressed.
            val gzipped = buffered.read() == 0x1f && buffered.read() == 0x8b
            // reset rewinds to the mark, so the parser or the gzip reader starts again from the
            // first byte.
            buffered.reset()
            return if (gzipped) GZIPInputStream(buffered, 32768) else buffered
        }
    }
}
