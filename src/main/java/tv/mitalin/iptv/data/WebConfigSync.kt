/*
 * Runs one full account sync as a single suspend sequence: it loads and applies a local config,
 * pulls watch state, fetches the server config and channel map, then runs playlist, EPG,
 * media-server and addon steps before saving and pushing. One config value is threaded forward,
 * with each step's result feeding the next. The checkpoint map and the constructor timestamp are
 * shared across the later steps, so the calls must stay in this order.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WebConfigSync(
    private val timestamp: Long,
    private val context: Context,
    private val username: String,
) {
    suspend fun run() {
        val api = AccountApiClient(context.applicationContext)
        val localConfig = AccountSyncManager.loadConfig(api, username, allowServerFallback = "security")
        // When loadConfig returns null, nothing is applied and the sync still continues.
        localConfig?.let { AccountSyncManager.applyConfig(context, it) }
        AccountSyncManager.syncWatchState(context, username, pullHeartbeat = true)
        var serverConfig = AccountSyncManager.fetchConfig(api, username)
        val localChannelMap = AccountSyncManager.fetchChannelMap(api, username, serverConfig)
        // The checkpoint is taken before WebPlaylistSyncer gets localChannelMap, and
        // mergeChannelMaps then receives both maps.
        val checkpointMap = AccountSyncManager.copyMap(localChannelMap)
        withContext(Dispatchers.IO) {
            WebPlaylistSyncer(
                context = context,
                serverConfig = serverConfig,
                channelMap = localChannelMap,
            ).run()
        }
        AccountSyncManager.mergeChannelMaps(
            context,
            serverConfig,
            localChannelMap,
            checkpointMap,
            true,
        )
        // Both a null serverConfig and null epgSources yield an empty set here.
        val serverEpgIds = serverConfig?.let { config ->
            config.epgSources?.map { it.id }?.toSet()
        } ?: emptySet()
        val epgChanged = AccountSyncManager.updateEpgSources(context, username, checkpointMap, serverEpgIds)
        // The config is re-fetched so the later steps work from the config as it stands after the
        // EPG update.
        if (epgChanged) {
            serverConfig = AccountSyncManager.fetchConfig(api, username)
        }
        val serverRevision = serverConfig?.serverRevision
        val configAfterSync = AccountSyncManager.syncConfig(context, username, serverConfig)
        val mediaConfig = withContext(Dispatchers.IO) {
            // If MediaServerSync returns null, the config from syncConfig is carried forward.
            MediaServerSync(context, username, configAfterSync, forceRefresh = false).run()
        } ?: configAfterSync
        val savedConfig = AccountSyncManager.saveConfig(
            context,
            username,
            mediaConfig,
            checkpointMap,
            false,
            null,
        ) ?: mediaConfig
        // Re-fetch from the server when the revision moved during the sync
        val updatedConfig = if (savedConfig != null && savedConfig.serverRevision == serverRevision) {
            // When both revisions are null they compare equal, so the saved config is kept; a null
            // savedConfig always takes the re-fetch branch.
            savedConfig
        } else {
            AccountSyncManager.fetchConfig(api, username)
        }
        withContext(Dispatchers.IO) {
            WebAddonSync.sync(updatedConfig, context)
        }
        withContext(Dispatchers.IO) {
            MediaServerSync2(updatedConfig, context).run()
        }
        AccountSyncManager.syncChannelLists(context, username, updatedConfig, checkpointMap, timestamp)
        AccountSyncManager.finishSync(context, username, api, true)
        AccountSyncManager.verifyGeneration(context, timestamp)
        // pushUpdates is skipped entirely when no config could be obtained.
        updatedConfig?.let { config ->
            AccountSyncManager.pushUpdates(context, username, config, checkpointMap, timestamp)
        }
        AccountSyncManager.recordLocalEdit("Synced to your account")
    }
}
