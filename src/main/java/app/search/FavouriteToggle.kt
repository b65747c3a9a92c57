/*
 * Flips one channel's favourite row in the local database, then flags and clears the search
 * screen's state, saves the account change and shows a toast. The check and the write run together
 * on the IO dispatcher, and the remaining steps run after it returns, back in the caller's
 * context.
 */
package app.search

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

/** Toggles a channel's favourite state off the main thread and reports the outcome in a toast. */
internal class FavouriteToggle(
    private val activity: SearchActivity,
    private val channel: Channel,
) {
    suspend fun toggle() {
        val db = AppDatabase.getInstance(activity)
        // The key joins the playlist and stream ids, e.g. playlist 3 and stream 42 give "3-42", so
        // one stream in two playlists stays distinct.
        val key = "${channel.playlistId}-${channel.streamId}"
        // True if a row was inserted, false if one was deleted; it picks the toast wording.
        val added = withContext(
            Dispatchers.IO,
        ) {
            val existing = db.favouriteDao().isFavourite(key)
            if (existing) {
                db.favouriteDao().deleteByUniqueId(key)
                false
            } else {
                // tvgId falls back to rawTvgId when it is null or blank, and the add time is
                // stored in whole seconds.
                db.favouriteDao().insert(
                    FavouriteEntity(
                        uniqueId = key,
                        playlistId = channel.playlistId,
                        streamId = channel.streamId,
                        name = channel.name,
                        logoUrl = channel.logoUrl,
                        categoryId = channel.categoryId,
                        addedAtUnix = System.currentTimeMillis() / 1000,
                        tvgId = channel.tvgId?.takeIf { it.isNotBlank() } ?: channel.rawTvgId?.takeIf { it.isNotBlank() },
                        tvArchive = channel.tvArchive,
                        tvArchiveDuration = channel.tvArchiveDuration,
                    ),
                )
                true
            }
        }
        activity.searchMutated = true
        activity.clearSearchState()
        AccountSyncManager.saveAccountChange(activity.applicationContext)
        val suffix = if (added) " to Favourites" else " from Favourites"
        val verb = if (added) "Added " else "Removed "
        Toast.makeText(
            activity,
            "$verb${channel.name}$suffix",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
