package app.settings

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Save of a portal playlist's parameters: the normalised portal address, the account's hash in
 * place of a user name and the resolved device token as the (encrypted) password, stored the same
 * way as any playlist.
 */
class PortalPlaylistSaveTask(
    private val current: PlaylistEntity,
    private val server: String,
    private val accountHash: String,
    private val token: String,
    private val context: Context,
    private val host: SettingsHubActivity,
    private val backupHosts: List<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PlaylistSaveTask(current, server, accountHash, token, context, host, backupHosts).invoke(scope)
    }
}
