package tv.mitalin.iptv.data.worker

import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import epg.sync.EpgPlaylistSync
import epg.sync.EpgSyncDoWork
import epg.sync.JobHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.GuideCache
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.describeGuideError
import tv.mitalin.iptv.util.StoredCredentials
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class EpgSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        /** The worker whose sync is running, if any. */
        @Volatile
        var instance: EpgSyncWorker? = null
        /**
         * Supervisor job, so one failed sync does not cancel the other syncs launched in this
         * scope.
         */
        val syncScope = JobHolder(CoroutineScope(SupervisorJob() + Dispatchers.IO))
        private val lock = Any()
        private val activeSyncs = ConcurrentHashMap<String, Any>()

        private const val PREFS = "epg_settings_prefs"
        private const val BULK_WORK = "epg_bulk_sync"
        private const val PERIODIC_WORK = "epg_periodic_sync"
        // A run that is still going after two hours is given up.
        private const val RUN_BUDGET_MS = 2 * 60 * 60 * 1000L

        val activeWorker: EpgSyncWorker? get() = instance

        /** The sync that is running now, if any. */
        val activeSync: Deferred<Result>? get() = instance?.running

        fun isRunning(): Boolean = instance?.running != null

        /** No sync is queued while a guide clear (or other guide job) holds the sync scope. */
        fun isSyncBlocked(): Boolean = syncScope.isActive()

        // A new generation makes every run queued before it step aside when it starts.
        private fun nextGeneration(context: Context): Long {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val generation = prefs.getLong("request_generation", 0L) + 1
            prefs.edit().putLong("request_generation", generation).commit()
            return generation
        }

        private fun networkConstraints(): Constraints =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /**
         * Queues a guide update of every active playlist that starts [delaySeconds] after it is
         * picked up. A [manual] run skips the deferrals of automatic runs. A request queued while
         * another one waits replaces it.
         */
        fun scheduleEpgBulkSync(delaySeconds: Int, context: Context, manual: Boolean) {
            val generation = nextGeneration(context)
            val request = OneTimeWorkRequest.Builder(EpgSyncWorker::class.java)
                .addTag(EpgSyncWorker::class.java.name)
                .setInputData(
                    workDataOf(
                        "request_generation" to generation,
                        "manual" to manual,
                        "delay_seconds" to delaySeconds,
                    )
                )
                .setConstraints(networkConstraints())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(BULK_WORK, ExistingWorkPolicy.REPLACE, request)
        }

        fun enqueueBulkSync(context: Context, force: Boolean) = scheduleEpgBulkSync(2, context, force)

        fun enqueueSync(context: Context) = scheduleEpgBulkSync(2, context, false)

        /** A one-off update of the guide of one playlist, for callers that queue it themselves. */
        fun buildRefreshRequest(context: Context, playlistId: Long): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(EpgSyncWorker::class.java)
                .addTag(EpgSyncWorker::class.java.name)
                .setInputData(
                    workDataOf(
                        "playlist_id" to playlistId,
                        "request_generation" to context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .getLong("request_generation", 0L),
                    )
                )
                .setConstraints(networkConstraints())
                .build()

        /**
         * Updates the guide every [intervalHours] hours, and keeps the expiry of old programmes
         * scheduled. [replace] restarts the period with the new interval.
         */
        fun schedule(intervalHours: Int, context: Context, replace: Boolean) {
            val request = PeriodicWorkRequest.Builder(EpgSyncWorker::class.java, intervalHours.toLong(), TimeUnit.HOURS)
                .addTag(EpgSyncWorker::class.java.name)
                .setInputData(workDataOf("periodic" to true))
                .setInitialDelay(intervalHours.toLong(), TimeUnit.HOURS)
                .setConstraints(networkConstraints())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                if (replace) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            EpgMaintenanceWorker.schedule(context, 30L, false)
        }

        /** Drops queued updates and stops the running one. */
        fun cancelUpdates(context: Context) {
            nextGeneration(context)
            WorkManager.getInstance(context).cancelUniqueWork(BULK_WORK)
            instance?.syncState?.currentCall?.cancel()
            instance?.running?.cancel()
        }
    }

    /** The sync of this worker while it runs; set by the job that starts it. */
    @Volatile var running: Deferred<Result>? = null
    /** The download cache of the running sync; its current call is cancelled with the run. */
    @Volatile internal var syncState: GuideCache? = null
    @Volatile private var syncJob: Job? = null

    /** False once the worker was stopped, so a cancelled sync of a live worker counts as done. */
    val active: Boolean get() = !isStopped

    /** The run id (also the status owner) and deadline (epoch ms) of the running sync. */
    @Volatile var runId: Long = 0L
        private set
    @Volatile var deadline: Long = 0L
        private set

    private fun broadcastSyncComplete(epgChanged: Boolean) {
        // setPackage limits delivery to this app's own receivers.
        applicationContext.sendBroadcast(
            Intent("tv.mitalin.iptv.action.EPG_SYNC_COMPLETE")
                .putExtra("extra_epg_changed", epgChanged)
                .setPackage(applicationContext.packageName)
        )
    }

    // Each entry is a group of alternative URLs for one EPG source.
    internal fun collectEpgUrls(entity: PlaylistEntity, userAgent: String): ArrayList<List<String>> {
        val settings = PlaylistSettingsStore(applicationContext).getSettings(entity.id)
        val sources = ArrayList<List<String>>()
        // An explicit EPG URL wins; URLs are built from hosts only when it is blank and the type
        // is 0.
        if (entity.epgUrl.isNotBlank()) {
            sources.add(listOf(entity.epgUrl.trim()))
        } else if (entity.type == 0) {
            val hosts = (listOf(entity.serverUrl.trimEnd('/')) + settings.backupHosts)
                .distinct()
                .filter { it.isNotBlank() }
            // Decrypted once here, then reused for every host.
            val password = SecureStringStore.decrypt(applicationContext, entity.password)
            // When every host is blank, no group is added.
            if (hosts.isNotEmpty()) {
                // One group holding one URL per host, in host order, as alternatives for the same
                // source.
                sources.add(hosts.map { host -> XtreamClient(host, entity.username, password, userAgent).buildXmltvUrl() })
            }
        }
        // Each extra URL forms its own group, with blanks and duplicates dropped.
        for (url in settings.additionalEpgUrls.filter { it.isNotBlank() }.distinct()) {
            sources.add(listOf(url))
        }
        return sources
    }

    // Playlist stored by the older single-playlist preferences, if any.
    internal fun legacyPlaylists(): List<PlaylistEntity> {
        val context = applicationContext
        val prefs = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
        var credentials: StoredCredentials? = null
        val serverUrl = prefs.getString("server_url", null)
        if (serverUrl != null) {
            val username = prefs.getString("username", null)
            if (username != null) {
                val password = prefs.getString("password", null)
                if (password != null) {
                    val playlistType = prefs.getInt("playlist_type", 0)
                    // A missing epg_url becomes an empty string.
                    val epgUrl = prefs.getString("epg_url", "") ?: ""
                    credentials = StoredCredentials(
                        serverUrl,
                        username,
                        SecureStringStore.decrypt(context, password),
                        playlistType,
                        epgUrl
                    )
                }
            }
        }
        // Server URL, username and password must all be stored; if any is missing there is no
        // legacy playlist.
        if (credentials == null) return emptyList()
        return listOf(
            PlaylistEntity(
                0L,
                PlaylistEntity.hostLabel(credentials.serverUrl),
                credentials.serverUrl,
                credentials.username,
                credentials.password,
                true,
                true,
                credentials.type,
                credentials.epgUrl
            )
        )
    }

    private suspend fun syncPlaylist(playlistId: Long) = withContext(Dispatchers.IO, EpgPlaylistSync(this@EpgSyncWorker, playlistId))

    /**
     * The body of one run: waits the requested delay, steps aside when a newer request came in
     * meanwhile, then updates the guide of each playlist (the one named in the input, else every
     * active one, else the one of the older single-playlist settings) and broadcasts the outcome.
     */
    suspend fun syncAfterDelay(generation: Long): Result {
        val context = applicationContext
        delay(inputData.getInt("delay_seconds", 0) * 1000L)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (generation != prefs.getLong("request_generation", 0L)) return Result.success()
        val settings = EpgSettingsStore(context)
        val startedAt = System.currentTimeMillis()
        runId = startedAt
        deadline = startedAt + RUN_BUDGET_MS
        settings.setActiveRunId(runId.toString())
        settings.setActiveRunStartedAt(startedAt / 1000L)
        settings.setLastUpdateStatus("Updating EPG...")
        syncState = GuideCache(java.io.File(context.cacheDir, "epg_feeds"))
        val db = AppDatabase.getInstance(context)
        val playlistId = inputData.getLong("playlist_id", -1L)
        val playlistIds = if (playlistId > 0L) {
            listOf(playlistId)
        } else {
            db.playlistDao().getActivePlaylists().map { it.id }.ifEmpty { legacyPlaylists().map { it.id } }
        }
        var changed = false
        var failed = 0
        try {
            for (id in playlistIds) {
                try {
                    if (syncPlaylist(id)) changed = true
                } catch (e: java.util.concurrent.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failed++
                    settings.setLastUpdateStatus("EPG update failed: ${describeGuideError(e)}")
                }
            }
            if (failed == 0) {
                settings.setLastUpdateStatus(if (playlistIds.isEmpty()) "No playlist to update" else "EPG updated")
            }
        } finally {
            if (settings.getActiveRunId() == runId.toString()) settings.setActiveRunId(null)
            broadcastSyncComplete(changed)
        }
        // Retried later only when every playlist failed.
        return if (failed > 0 && failed == playlistIds.size) Result.retry() else Result.success()
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO, EpgSyncDoWork(this@EpgSyncWorker))
}
