package tv.mitalin.iptv.data.worker

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import epg.sync.EpgPlaylistSync
import epg.sync.EpgSyncDoWork
import epg.sync.JobHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.GuideCache
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.util.StoredCredentials
import java.util.concurrent.ConcurrentHashMap

class EpgSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        @Volatile
        private var instance: EpgSyncWorker? = null
        /**
         * Supervisor job, so one failed sync does not cancel the other syncs launched in this
         * scope.
         */
        private val syncScope = JobHolder(CoroutineScope(SupervisorJob() + Dispatchers.IO))
        private val lock = Any()
        private val activeSyncs = ConcurrentHashMap<String, Any>()
    }

    @Volatile private var running = false
    @Volatile private var syncState: GuideCache? = null
    @Volatile private var syncJob: Job? = null

    private fun broadcastSyncComplete(epgChanged: Boolean) {
        // setPackage limits delivery to this app's own receivers.
        applicationContext.sendBroadcast(
            Intent("tv.mitalin.iptv.action.EPG_SYNC_COMPLETE")
                .putExtra("extra_epg_changed", epgChanged)
                .setPackage(applicationContext.packageName)
        )
    }

    // Each entry is a group of alternative URLs for one EPG source.
    private fun collectEpgUrls(entity: PlaylistEntity, userAgent: String): ArrayList<List<String>> {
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
                sources.add(hosts.map { host -> XtreamClient(host, entity.username, password, 16, userAgent).buildEpgUrl() })
            }
        }
        // Each extra URL forms its own group, with blanks and duplicates dropped.
        for (url in settings.additionalEpgUrls.filter { it.isNotBlank() }.distinct()) {
            sources.add(listOf(url))
        }
        return sources
    }

    // Playlist stored by the older single-playlist preferences, if any.
    private fun legacyPlaylists(): List<PlaylistEntity> {
        val context = applicationContext
        val prefs = context.getSharedPreferences("iptv_player_prefs", 0)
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
                credentials.playlistType,
                credentials.epgUrl
            )
        )
    }

    private suspend fun syncPlaylist(playlistId: Long) = withContext(Dispatchers.IO) {
        EpgPlaylistSync(this@EpgSyncWorker, playlistId)
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) { EpgSyncDoWork(this@EpgSyncWorker) }
}
