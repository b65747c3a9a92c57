/*
 * Returns whether the DAO has a favourite for uniqueId.
 */
package app.player

import tv.mitalin.iptv.data.db.FavouriteDao

suspend fun isFavourite(dao: FavouriteDao, uniqueId: String): Boolean {
    return dao.isFavourite(uniqueId)
}
