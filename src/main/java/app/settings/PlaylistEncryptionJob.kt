/*
 * Saves a new playlist row and returns whatever the DAO insert returns. The stored password is
 * encrypted, and the row is marked primary only when the table was empty.
 */
package app.settings

import android.content.Context
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun encryptPlaylist(activity: SettingsHubActivity, appContext: Context, entity: PlaylistEntity): Any? {

    val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
    val playlistDao = activity.database.playlistDao()

    val playlistRepository = ChannelCache.getInstance(appContext)
    
    val dao = activity.database.playlistDao()
    // The count is taken before the insert, so the new row is not included. For example, a count
    // of 0 gives isPrimary true and a count of 3 gives false.
    val count = dao.count()

    // The flag is set only when no playlist is stored yet
    val enabledEntity = entity.copy(isPrimary = count == 0)

    val encryptedEntity = enabledEntity.copy(
        password = SecureStringStore.encrypt(appContext, enabledEntity.password))

    return playlistDao.insert(encryptedEntity)
}
