/*
 * Builds the web config's media-server list from the servers stored on the device and pushes it
 * only when something changed. The config is the one passed in, or else one fetched through
 * AccountSyncManager. Each local server becomes a WebMediaServer whose order is its position in
 * the local list. Unless a full push is forced, a list equal field by field to the old one returns
 * the config without a push. Otherwise both lists are serialized with Gson and pushed, and a copy
 * holding the new list is returned.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import tv.mitalin.iptv.server.ServerStore

suspend fun syncMediaServers(
    context: Context,
    action: String,
    extraConfig: WebConfig?,
    forceFullPush: Boolean
): WebConfig? {
    val list = ServerStore(context).list()
    val accountApiClient = AccountApiClient(context.applicationContext)

    // Returns null when no config is passed in and none is fetched.
    val currentWebConfig = extraConfig ?: AccountSyncManager.getExtraConfig(accountApiClient, action) ?: return null

    val oldMediaServers = currentWebConfig.mediaServers

    // Create a map of the old media servers for easy lookup
    val linkedHashMap = oldMediaServers.associateBy { it.id }

    val mediaServerList = ArrayList<WebMediaServer>(list.size)
    var mediaServerIndex = 0

    for (localMediaServer in list) {
        val localLibraries = localMediaServer.libraries
        val webLibraries = if (localLibraries.isNotEmpty()) {
            val libList = ArrayList<WebServerLibrary>(localLibraries.size)
            for (library in localLibraries) {
                libList.add(WebServerLibrary(library.id, library.name, library.type))
            }
            libList
        } else {
            // A server with no local libraries keeps the libraries last stored for its id, or null
            // if the id is new.
            linkedHashMap[localMediaServer.id]?.libraries
        }

        mediaServerList.add(
            WebMediaServer(
                localMediaServer.id,
                localMediaServer.type.id,
                localMediaServer.name,
                localMediaServer.baseUrl,
                localMediaServer.accessToken,
                localMediaServer.userId.takeIf { it.isNotBlank() },
                localMediaServer.username.takeIf { it.isNotBlank() },
                localMediaServer.machineIdentifier.takeIf { it.isNotBlank() },
                localMediaServer.enabled,
                mediaServerIndex,
                webLibraries,
                localMediaServer.safeCandidateUrls.takeIf { it.isNotEmpty() }
            )
        )
        mediaServerIndex++
    }

    // Servers are compared pairwise by position, so a reorder counts as a change. userId, username
    // and machineIdentifier are not compared, so edits to only those fields do not trigger a push.
    if (!forceFullPush && oldMediaServers.size == mediaServerList.size) {
        val isIdentical = oldMediaServers.zip(mediaServerList).all { pair ->
            val first = pair.first
            val second = pair.second
            first.id == second.id &&
                    first.baseUrl == second.baseUrl &&
                    first.accessToken == second.accessToken &&
                    first.enabled == second.enabled &&
                    first.name == second.name &&
                    first.type == second.type &&
                    first.order == second.order &&
                    first.libraries == second.libraries &&
                    (first.candidateUrls ?: emptyList<Any>()) == (second.candidateUrls ?: emptyList<Any>())
        }

        if (isIdentical) {
            return currentWebConfig
        }
    }

    val mediaServerArray = Gson().toJsonTree(mediaServerList).asJsonArray
    val oldMediaServerArray = Gson().toJsonTree(oldMediaServers).asJsonArray

    // Save to the web config
    val success = AccountSyncManager.pushConfigField(context, action, accountApiClient, "mediaServers", mediaServerArray, oldMediaServerArray, forceFullPush)

    // The new list is returned even if the push failed. The revision becomes the current user id,
    // or "mutated" when there is none, only on success; otherwise it keeps its previous value.
    return currentWebConfig.copy(mediaServers = mediaServerList)
        .let { updatedConfig ->
            updatedConfig.serverRevision = if (success) {
                accountApiClient.currentUserId ?: "mutated"
            } else {
                currentWebConfig.serverRevision
            }
            updatedConfig
        }
}
