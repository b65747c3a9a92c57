/*
 * Runs a profile switch for a remote-control request: the repository call first, then recording
 * the profile name as the last source tag, then an account sync with the saved session's token.
 */
package app.remote

import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ProfileRepository

class ProfileSyncCoroutine(private val repository: ProfileRepository, private val profileName: String, private val holder: RemoteControlHandler) {

    // Switches profile, then syncs the stored account; null when no session is saved.
    suspend fun run(): Result<Unit>? {
        repository.runOnIo(profileName)
        IptvSettings.lastSourceTag = profileName
        val session = AccountSessionStore(holder.appContext).readSession() ?: return null
        // Any exception thrown by the sync becomes a failed Result instead of escaping run.
        return runCatching<Unit> { AccountSyncManager.syncAccount(holder.appContext, session.token, true) }
    }
}
