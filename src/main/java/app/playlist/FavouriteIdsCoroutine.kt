/*
 * Rebuilds favouriteIds as the set of uniqueIds in the favourites snapshot.
 */
package app.playlist

internal suspend fun HomeViewModel.favouriteIdsCoroutine() {
    val all = database.favouriteDao().observeAllSnapshot()
    favouriteIds = all.map { it.uniqueId }.toSet()
}
