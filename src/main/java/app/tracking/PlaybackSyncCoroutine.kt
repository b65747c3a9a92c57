package app.tracking

import android.content.Context
import app.kotlin.SyncCoordinator

/**
 * Syncs scrobble/history events to Trakt.
 */
suspend fun syncPlayback(
    context: Context,
    mediaId: String,
    action: String,
    onSynced: () -> Unit,
    traktIds: TraktMediaIds?,
    title: String,
    watchedAt: Long?
) {
    val integrationsStore = IntegrationsStore(context)
    val freshSettings = integrationsStore.loadIntegrations(mediaId)
    val session = SyncCoordinator.buildTraktSession(context, mediaId)
    val status = session?.getStatus(force = false)

    // A null session, a null status or a disconnected status falls through to the stored-settings
    // branch; a connected session never uses that branch, even when its flags block the event.
    if (session != null && status != null && status.connected) {
        // Removal actions are gated by the scrobble flag and every other action by the history
        // flag, and both also need status.enabled.
        if (status.enabled && if (action == "playback_remove") status.scrobble else status.history) {
            // The callback fires before postEvent, so it runs whatever the outcome of posting.
            onSynced.invoke()
            session.postEvent(action, traktIds, null, title, watchedAt)
        }
    } else if (freshSettings.trakt.isConfigured) {
        val config = freshSettings.trakt
        // This is the same rule as the session branch: "playback_remove" checks scrobbleEnabled,
        // and anything else checks historySyncEnabled.
        val allowed = if (action == "playback_remove") {
            config.scrobbleEnabled
        } else {
            config.historySyncEnabled
        }
        if (allowed) {
            onSynced.invoke()
            // Failures while talking to Trakt are swallowed
            runCatching {
                val token = ScrobbleSync.getFreshToken(integrationsStore, mediaId, config)
                // A null token or a null request ends the sync without saving any status.
                if (token != null) {
                    val syncArgs = ScrobbleSync.buildSyncRequest(action, traktIds, title, watchedAt)
                    if (syncArgs != null) {
                        var result = ScrobbleSync.retryRequest(2, ActionLambda2(syncArgs.second, freshSettings, token, syncArgs.first, syncArgs.third))
                        // Only a 401, with both a refresh token and a client secret present,
                        // triggers one refresh and a second retryRequest round.
                        if (result == 401 && config.refreshToken.isNotBlank() && config.clientSecret.isNotBlank()) {
                            val refreshedToken = ScrobbleSync.refreshTraktToken(integrationsStore, mediaId, config)
                            if (refreshedToken != null) {
                                result = ScrobbleSync.retryRequest(2, ActionLambda2(syncArgs.second, freshSettings, refreshedToken, syncArgs.first, syncArgs.third))
                            }
                        }
                        // Only a 2xx result records the synced status; any other result leaves
                        // saveStatus uncalled.
                        if (result in 200..299) {
                            integrationsStore.saveStatus("trakt", "Synced ($action)", mediaId)
                        }
                    }
                }
            }
        }
    }
}
