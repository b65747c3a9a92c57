/*
 * Runs one account sync for a playlist as a fixed sequence of suspending steps. Security settings
 * come first, then playlists, the channel map and library, then account and media-server settings,
 * add-on and sports data, and last the bookkeeping and an optional follow-up. The config lives in
 * baseConfig and is replaced step by step. Where a step is joined with ?:, a null result keeps the
 * previous value. channelLookup is built once from the first channel map and reused by every later
 * step.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.sports.SportsProfileSync
import tv.mitalin.iptv.util.AccountPrefs

internal class SyncAccountJob(
    private val accountStore: AccountApiClient,
    private val playlistId: String,
    private val statusReporter: AccountPrefs,
    private val context: Context,
    private val delayMs: Long,
    private val forceRefresh: Boolean,
    private val retryOnFailure: Boolean,
) {
    suspend fun run() {
            // The security section is applied before any other step. If it is absent, nothing is
            // applied and the sync goes on.
            AccountSyncManager.loadConfigSection(accountStore, playlistId, "security")?.let { securityConfig ->
                AccountSyncManager.applyConfig(context, securityConfig)
            }

            statusReporter.setLastAccountSyncStatus("Syncing playlists...")
            AccountSyncManager.syncPlaylists(context, playlistId, keepSaved = true)

            // baseConfig may be null here, and the next steps receive it as it is.
            var baseConfig = AccountSyncManager.loadAccountConfig(accountStore, playlistId)
            val channelMap = AccountSyncManager.fetchPlaylistMap(accountStore, playlistId, baseConfig)
            val channelLookup = AccountSyncManager.buildLookupMap(channelMap)
            // Runs PlaylistMapLoader on the IO dispatcher and waits for it to finish. Its result
            // is not used.
            withContext(Dispatchers.IO, PlaylistMapLoader(context, baseConfig, channelMap))
            AccountSyncManager.reconcileLibrary(
                context,
                baseConfig,
                channelMap,
                channelLookup,
                keepSaved = false,
            )

            // A null config or null epgSources gives an empty set. For example, sources with ids a
            // and b give {a, b}.
            val maxEpgIds = baseConfig?.epgSources?.map { it.id }?.toSet().orEmpty()
            // On changes, the config is reloaded and the map is fetched again. channelLookup is
            // not rebuilt, so later steps still use the lookup built from the first map.
            if (AccountSyncManager.hasChanges(context, playlistId, channelLookup, maxEpgIds)) {
                baseConfig = AccountSyncManager.loadAccountConfig(accountStore, playlistId)
                val refreshedMap = coroutineScope(PlaylistMapFetch(baseConfig, channelMap, accountStore, playlistId))
                AccountSyncManager.reconcileLibrary(
                    context,
                    baseConfig,
                    refreshedMap,
                    channelLookup,
                    keepSaved = false,
                )
            }

            statusReporter.setLastAccountSyncStatus("Syncing account settings...")
            // Taken before the settings steps so the check below can tell whether they changed the
            // revision.
            val previousRevision = baseConfig?.serverRevision
            baseConfig = AccountSyncManager.fetchAccountSettings(
                context,
                playlistId,
                baseConfig,
            ) ?: baseConfig
            // MediaServerSync runs on the IO dispatcher. A null result keeps the current config.
            baseConfig = withContext(
                Dispatchers.IO,
                MediaServerSync(
                    context = context,
                    playlistId = playlistId,
                    config = baseConfig,
                    pushAllPlaylists = false,
                ),
            ) ?: baseConfig
            baseConfig = AccountSyncManager.reconcileSettings(
                context,
                playlistId,
                baseConfig,
                channelLookup,
                keepSaved = false,
                seenSessions = null,
            ) ?: baseConfig
            // Reload the config unless it is present with the revision seen before the settings sync.
            if (baseConfig == null || baseConfig.serverRevision != previousRevision) {
                // This reload may itself return null, and then applyConfig and saveResults below
                // are skipped.
                baseConfig = AccountSyncManager.loadAccountConfig(accountStore, playlistId)
            }

            baseConfig?.let { AccountSyncManager.applyConfig(context, it) }
            // WebAddonSync and MediaServerSync2 receive baseConfig even when it is null.
            withContext(Dispatchers.IO) { WebAddonSync.sync(baseConfig, context) }
            withContext(Dispatchers.IO, MediaServerSync2(baseConfig, context))
            AccountSyncManager.finalizeSync(
                context,
                playlistId,
                baseConfig,
                channelLookup,
                delayMs,
            )

            // The sports profile is started before it is synced.
            SportsProfileSync.start(context)
            SportsProfileSync.sync(context, accountStore)

            // force carries this job's forceRefresh flag.
            AccountSyncManager.markSynced(
                context,
                playlistId,
                accountStore,
                force = forceRefresh,
            )
            AccountSyncManager.verifyGeneration(context, delayMs)
            baseConfig?.let { latestConfig ->
                AccountSyncManager.saveResults(
                    context,
                    playlistId,
                    latestConfig,
                    channelLookup,
                    delayMs,
                )
            }

            // A follow-up sync is scheduled only when retryOnFailure is set, and it always uses
            // forceRefresh true, whatever this job's own flag. completeSync also runs only in this
            // case.
            if (retryOnFailure) {
                AccountSyncManager.scheduleFollowUp(
                    context,
                    playlistId,
                    forceRefresh = true,
                )
                AccountSyncManager.completeSync(context, playlistId)
            }
    }
}
