/*
 * Builds the account's EPG source list from the web config and merges it into the local EPG
 * registry. It runs only when a stored session with a non-blank token exists, web sync is enabled
 * in preferences and the entitlement is valid; otherwise it returns quietly. Each source takes its
 * own URL, or else one derived from its linked provider playlist, and sources left without a URL
 * are not registered.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.db.AppDatabase

/**
 * Loads the account's EPG sources from the web config and registers them locally.
 */
class AccountEpgSyncCoroutine(
    private val context: Context,
    private val deviceSessionToken: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val applicationContext = context.applicationContext
        val deviceSession = AccountSessionStore(applicationContext.applicationContext).readSession()
        // The stored session only gates the run; the requests below use the token passed to the
        // constructor.
        if (deviceSession == null || deviceSession.token.isBlank() ||
            !applicationContext.getSharedPreferences("iptv_player_prefs", 0)
                .getBoolean("account_web_sync_enabled", true) ||
            !EntitlementManager(context).isEntitlementValid()
        ) {
            return
        }
        val accountApiClient = AccountApiClient(context.applicationContext)
        // A missing config throws instead of returning, so the caller sees the sync as failed
        // rather than skipped.
        val webConfig = AccountSyncManager.fetchWebConfig(accountApiClient, deviceSessionToken, "epg")
            ?: throw IllegalStateException("Could not load account EPG sources.")
        val providerPlaylists = AccountSyncManager.fetchProviderPlaylists(accountApiClient, deviceSessionToken, webConfig)
        val allOrdered = AppDatabase.getInstance(context).playlistDao().getAllOrdered()

        val registeredSources = ArrayList<RegisteredEpgSource>()
        for (epgSource in webConfig.epgSources) {
            var playlistId: Long? = null
            // A non-blank explicit URL wins; the provider playlist is consulted only when the url
            // is blank and a provider id is set.
            val url: String? = if (!epgSource.url.isBlank()) {
                epgSource.url
            } else if (epgSource.providerPlaylistId != null) {
                val providerPlaylist = providerPlaylists[epgSource.providerPlaylistId]
                // The identity is the first key that providerIdentities gives for this one
                // playlist; with no provider playlist it stays null, so no local playlist matches
                // and playlistId stays null.
                val accountMergeIdentity = if (providerPlaylist != null) {
                    AccountSyncManager.providerIdentities(
                        mapOf(epgSource.providerPlaylistId to providerPlaylist)
                    ).keys.first()
                } else {
                    null
                }

                // Local playlist with the same server and user as the provider playlist
                val playlistEntity = allOrdered.firstOrNull {
                    Pair(it.serverUrl, it.username) == accountMergeIdentity
                }
                playlistId = playlistEntity?.id

                var providerUrl: String? = null
                if (providerPlaylist != null) {
                    val asJsonArray = providerPlaylist.getAsJsonArray("epgUrls")
                    if (asJsonArray != null) {
                        val size = asJsonArray.size()
                        // A missing index means the first URL: with two epgUrls and a null index,
                        // entry 0 is used, while an index of 5 or -1 leaves providerUrl null.
                        val providerIndex = epgSource.providerIndex ?: 0
                        if (providerIndex >= 0 && providerIndex < size) {
                            providerUrl = asJsonArray.get(epgSource.providerIndex ?: 0).asString
                        }
                    }
                }
                // With no usable epgUrls entry, an Xtream XMLTV URL is built from the provider's
                // server and credentials, but only if serverUrl is present.
                if (providerUrl == null) {
                    if (providerPlaylist != null && providerPlaylist.get("serverUrl") != null) {
                        val serverUrl = providerPlaylist.get("serverUrl").asString
                        val username = providerPlaylist.get("username")?.asString ?: ""
                        // A JSON null or absent password becomes an empty string.
                        val password = providerPlaylist.get("password")?.let { if (it.isJsonNull) "" else it.asString } ?: ""
                        providerUrl = XtreamClient(serverUrl, username, password).buildXmltvUrl()
                    }
                }
                providerUrl
            } else {
                // Reached only with a blank url and no provider id, so the check below drops this
                // source.
                epgSource.url
            }

            if (url != null && !url.isBlank()) {
                registeredSources.add(
                    RegisteredEpgSource(
                        epgSource.id,
                        epgSource.name,
                        url,
                        playlistId,
                        epgSource.offset,
                        epgSource.manualUrl,
                    )
                )
            }
        }
        // The merge receives the rebuilt list, an empty map and the ids deleted in the web config.
        EpgSourceRegistry.mergeRemoteRegistry(
            EpgSourceRegistry.get(context),
            registeredSources,
            emptyMap(),
            webConfig.deletedEpgSourceIds,
        )
    }
}
