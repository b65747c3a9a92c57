/*
 * Reports whether the add-on library table has no rows by loading every entry through the DAO.
 */
package app.addon.ui

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity

private suspend fun AddonLibraryActivity.isLibraryEmpty(): Boolean {
    val dao = AppDatabase.getInstance(this).addonLibraryDao()
    return dao.getAll().isEmpty()
}
