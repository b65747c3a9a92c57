/*
 * Fetches the EPG for one playlist through the account API, applies its metadata to the playlist's
 * channels, then saves it. Only EPG source ids listed in the web config are passed along. The web
 * config is fetched a second time only when applying reported a change, so the saved config
 * reflects the updated state.
 */
package tv.mitalin.iptv.data

import android.content.Context

class EpgBuildLambda(private val context: Context, private val playlistId: String) {

    suspend operator fun invoke() {
        val api = AccountApiClient(context.applicationContext)
        val webConfig = AccountSyncManager.loadWebConfig(api, playlistId, "epg")
        val epg = AccountSyncManager.fetchEpg(api, playlistId, webConfig)
        val epgMap = AccountSyncManager.toEpgMap(epg)
        val epgSources = webConfig?.epgSources
        // A missing web config or missing source list yields an empty id set.
        val allowedSourceIds = epgSources?.map { it.id }?.toSet().orEmpty()
        val changed = AccountSyncManager.applyEpgMetadata(
            context = context,
            playlistId = playlistId,
            favoriteEpg = epgMap,
            epgSourceIds = allowedSourceIds,
        )
        val finalConfig = if (changed) AccountSyncManager.loadWebConfig(api, playlistId, "epg") else webConfig
        AccountSyncManager.saveEpg(context, finalConfig, epg, epgMap, true)
    }
}
