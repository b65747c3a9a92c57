/*
 * Reads every playlist in the DAO's order and maps each to an id/label pair, where the label may
 * be null; there is no dispatcher switch, so it runs wherever the caller runs.
 */
package app.settings

import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class PlaylistListLoader(
    private val activity: SettingsHubActivity
) {
    suspend fun run(): List<Pair<Long, String?>> {
        return activity.database.playlistDao().getAllOrdered().map { plistEntity -> plistEntity.id to plistEntity.label }
    }
}
