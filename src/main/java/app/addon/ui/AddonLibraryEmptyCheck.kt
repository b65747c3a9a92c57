/*
 * Reports the addon library as empty when the library table has no rows or no resume entries carry
 * the addon_ prefix.
 */
package app.addon.ui

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

class AddonLibraryEmptyCheck(private val activity: AddonsBrowseActivity) {

    suspend fun isLibraryEmpty(): Boolean {
        val db = AppDatabase.getInstance(activity)
        if (db.addonLibraryDao().getAll().isEmpty()) return true
        return db.resumeDao().getAllByPrefix("addon_").isEmpty()
    }
}
