/*
 * Removes the favourite stored under uniqueId.
 */
package app.player

import tv.mitalin.iptv.data.db.FavouriteDao

suspend fun deleteFavourite(dao: FavouriteDao, uniqueId: String) {
    dao.deleteByUniqueId(uniqueId)
}
