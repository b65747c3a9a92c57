/*
 * Writes a restored profile payload into five database tables, clearing all five first when the
 * mode is REPLACE.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.MyListEntity

internal suspend fun restoreFromJsonTables(
    mode: RestoreMode,
    db: AppDatabase,
    incomingPayload: ProfileManager.ProfilePayload,
    filteredLibrary: List<AddonLibraryEntity>,
    filteredMyList: List<MyListEntity>
) {
    if (mode == RestoreMode.REPLACE) {
        db.favouriteDao().deleteAll()
        db.resumeDao().deleteAll()
        db.addonLibraryDao().deleteAll()
        db.watchedEpisodeDao().deleteAll()
        db.myListDao().deleteAll()
    }
    // Null lists in the payload become empty lists, and each empty list skips its DAO call.
    val favourites = incomingPayload.favourites.orEmpty()
    val resume = incomingPayload.resumePlayback.orEmpty()
    val watched = incomingPayload.watchedEpisodes.orEmpty()
    // Favourites go through insertAll while the other tables upsert, so clashing favourites follow
    // that DAO's insert rule. Library and my-list rows come already filtered from the caller, not
    // from the payload.
    if (favourites.isNotEmpty()) db.favouriteDao().insertAll(favourites)
    if (resume.isNotEmpty()) db.resumeDao().upsertAll(resume)
    if (filteredLibrary.isNotEmpty()) db.addonLibraryDao().upsertAll(filteredLibrary)
    if (watched.isNotEmpty()) db.watchedEpisodeDao().upsertAll(watched)
    if (filteredMyList.isNotEmpty()) db.myListDao().upsertAll(filteredMyList)
}
