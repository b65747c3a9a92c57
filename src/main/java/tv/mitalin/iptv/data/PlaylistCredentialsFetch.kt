/*
 * Fetches one playlist's credentials and pairs them with the playlist id. A null from the API or a
 * 404 gives null, and any other ApiException is rethrown.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonObject

internal class PlaylistCredentialsFetch(
    private val api: AccountApiClient,
    private val providerKey: String,
    private val playlist: WebPlaylist,
) {
    suspend fun fetch(): Pair<String, JsonObject>? {
        return try {
            api.fetchPlaylistCredentials(providerKey, playlist.id)?.let { playlist.id to it }
        } catch (error: ApiException) {
            // A 404 means the server holds no credentials for this playlist; skip it.
            if (error.statusCode != 404) throw error
            DiagnosticLog.log("sync", 30, "playlist credentials missing on server (404), skipping", "sync-missing-cred")
            null
        }
    }
}
