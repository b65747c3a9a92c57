/*
 * Runs one account refresh pass for a portal URL as a fixed sequence of sync steps that thread a
 * mutable config through. The config is fetched, addons are force-refreshed, and then the config
 * is fetched again and combined with remote data into a lookup that later steps receive as the
 * excluded set. Playlist, addon and media-server syncs run on the IO dispatcher.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.util.AccountPrefs

internal suspend fun CoroutineScope.StalkerRefreshCoroutine(
    context: Context,
    portalUrl: String,
    timestamp: Long,
    continuation: AccountPrefs
) {
    val appContext = context.applicationContext
    val apiClient = AccountApiClient(appContext)
    var webConfig = AccountSyncManager.fetchConfig(apiClient, portalUrl)
    val normalizedConfig = webConfig
    if (normalizedConfig != null) {
        AccountSyncManager.applyConfig(context, normalizedConfig)
    }
    AccountSyncManager.refreshAddons(context, portalUrl, forceRefresh = true)
    // Refetched after the forced addon refresh, so later steps use the config as it stands
    // afterwards.
    webConfig = AccountSyncManager.fetchConfig(apiClient, portalUrl)
    val webConfig2 = AccountSyncManager.fetchRemoteData(apiClient, portalUrl, webConfig)
    val addonLookup = AccountSyncManager.buildLookup(webConfig2)

    // Offload the playlist sync to the IO dispatcher.
    withContext(Dispatchers.IO) {
        WebPlaylistSyncer(context, webConfig, webConfig2)
    }

    AccountSyncManager.persistChannels(context, webConfig, webConfig2, addonLookup, forceRefresh = false)
    val excluded = addonLookup

    // Offload the addon sync to the IO dispatcher.
    withContext(Dispatchers.IO) {
        WebAddonSync.sync(webConfig, context)
    }

    val hasAddons = webConfig?.addons?.isNotEmpty() == true
    val hasRevision = webConfig?.serverRevision != null
    // Recovery is tried only when the config has neither addons nor a server revision; a throwing
    // or null recovery keeps the current config.
    if (!hasAddons && !hasRevision) {
        webConfig = runCatching {
            AccountSyncManager.recoverConfig(context, portalUrl, webConfig)
        }.getOrNull()
            ?: webConfig
    }

    // Offload the media server sync to the IO dispatcher.
    withContext(Dispatchers.IO) {
        MediaServerSync2(webConfig, context)
    }

    AccountSyncManager.syncWatchState(context, portalUrl, webConfig, excluded, timestamp)
    // A null merge result leaves the config unchanged.
    AccountSyncManager.mergeConfig(context, portalUrl, webConfig, excluded, false, null)?.let {
        webConfig = it
    }
    AccountSyncManager.updateAccountSettings(context, portalUrl, apiClient, continuation.isSyncAppChangesAutomatically)
    
    AccountSyncManager.verifyGeneration(context, timestamp)

    // Skipped when no config is held, but finishRefresh below still runs.
    webConfig?.let { 
        AccountSyncManager.syncAfterRefresh(context, portalUrl, it, excluded, timestamp) 
    }
    AccountSyncManager.finishRefresh(context, portalUrl, addonsChanged = true)
}
