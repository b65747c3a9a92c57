/*
 * Reports whether a VOD title is saved for the user. It checks the personal list under the given
 * key or a vod_-prefixed id, then the addon library under the key.
 */
package app.vod

import tv.mitalin.iptv.data.db.AddonLibraryDao
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.MyListDao
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodDetailActivity

class VodLibraryCheck(
    private val activity: VodDetailActivity,
    private val key: String,
    private val stream: VodStream,
) {

    suspend fun isInLibrary(): Boolean {
        val db = AppDatabase.getInstance(activity)
        // Both key forms are checked because one title can be stored under either. A hit in the
        // personal list returns before the addon library is queried.
        if (db.myListDao().contains(key) || db.myListDao().contains("vod_${stream.vodId}")) return true
        return db.addonLibraryDao().contains(key)
    }
}
