/*
 * Makes the given playlist current in both the repository and IptvSettings, then syncs the stored
 * account. Returns null when there is no account, otherwise the sync outcome.
 */
package app.remote

import tv.mitalin.iptv.data.AccountRepository
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ProfileRepository

class PlaylistRefreshCoroutine(
    private val repository: ProfileRepository,
    private val playlistId: String,
    private val host: RemoteControlHandler,
) {
    suspend fun run(): Result<Unit>? {
        // The selection happens before the account lookup, so it stays in place even when null is
        // returned.
        repository.selectPlaylist(playlistId)
        IptvSettings.currentPlaylistId = playlistId
        val account = AccountRepository(host.appContext).getAccount() ?: return null
        // Only the sync itself is reported as a failure; earlier errors propagate
        return runCatching<Unit> {
            AccountSyncManager.sync(host.appContext, account.id, true)
        }
    }
}
