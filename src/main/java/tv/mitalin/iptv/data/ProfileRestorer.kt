/*
 * Rebuilds five profile tables (favourites, resume positions, addon library, watched episodes, my
 * list) from one payload, which may be null.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.AppDatabase

// Clears all profile tables, then repopulates them from the payload if one is given.
suspend fun AppDatabase.restoreProfile(
    payload: ProfileManager.ProfilePayload?,
) {

    // Deletes run before the null check, so a null payload still leaves all five tables empty.
    favouriteDao().deleteAll()
    resumeDao().deleteAll()
    addonLibraryDao().deleteAll()
    watchedEpisodeDao().deleteAll()
    myListDao().deleteAll()

    payload ?: return

    // A null list in the payload is treated like an empty one, so its table stays cleared.
    val favourites = payload.favourites ?: emptyList()
    val resumePlayback = payload.resumePlayback ?: emptyList()
    val addonLibrary = payload.addonLibrary ?: emptyList()
    val watchedEpisodes = payload.watchedEpisodes ?: emptyList()
    val myList = payload.myList ?: emptyList()

    // Only write the lists that have entries.
    if (favourites.isNotEmpty()) {
        favouriteDao().insertAll(favourites)
    }
    if (resumePlayback.isNotEmpty()) {
        resumeDao().upsertAll(resumePlayback)
    }
    if (addonLibrary.isNotEmpty()) {
        addonLibraryDao().upsertAll(addonLibrary)
    }
    if (watchedEpisodes.isNotEmpty()) {
        watchedEpisodeDao().upsertAll(watchedEpisodes)
    }
    if (myList.isNotEmpty()) {
        myListDao().upsertAll(myList)
    }
}
