/*
 * Reports whether an item is saved in either library table, returning true at the first table that
 * holds it.
 */
package app.vod

import tv.mitalin.iptv.ui.vod.VodBrowseActivity

class LibraryStateCheck(
    private val activity: VodBrowseActivity,
    private val primaryId: String,
    private val secondaryId: String
) {
    suspend fun check(): Boolean {
        if (activity.db.myListDao().contains(this.primaryId)) {
            return true
        }
        if (activity.db.myListDao().contains(this.secondaryId)) {
            return true
        }
        // The addon library is checked under the primary id only.
        return activity.db.addonLibraryDao().contains(this.primaryId)
    }
}
