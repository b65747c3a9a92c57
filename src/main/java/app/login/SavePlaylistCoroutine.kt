/*
 * Saves a playlist with its password encrypted through SecureStringStore and returns the value the
 * DAO's insert gives back.
 */
package app.login

import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.login.LoginActivity

class SavePlaylistCoroutine(
    val entity: PlaylistEntity,
    val activity: LoginActivity,
    val database: AppDatabase
) {
    suspend operator fun invoke(): Long {
        // copy replaces only the password, and the caller's entity is left unchanged.
        val encrypted = entity.copy(password = SecureStringStore.encrypt(activity, entity.password))
        // The first playlist saved is marked active and primary
        return if (database.playlistDao().count() != 0) {
            // Every later playlist keeps the isActive and isPrimary values the entity already has.
            database.playlistDao().insert(encrypted)
        } else {
            database.playlistDao().insert(encrypted.copy(isActive = true, isPrimary = true))
        }
    }
}
