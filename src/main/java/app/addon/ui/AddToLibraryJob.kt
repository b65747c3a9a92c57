/*
 * Re-saves the library row of an addon title from freshly loaded details, but only when that title
 * is already in the library. Titles that are not in the library are left alone.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.addonContentId
import tv.mitalin.iptv.addon.toLibraryEntity
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.getByContentId
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

internal class AddToLibraryJob(
    private val activity: AddonDetailActivity,
    private val detail: MetaDetail,
) {
    suspend fun addToLibrary() {
        // Refreshes an existing library entry, keeping its original add time; failures are ignored.
        runCatching {
            val dao = AppDatabase.getInstance(activity).addonLibraryDao()
            val contentId = addonContentId(detail.type, detail.id)
            // The `return` exits addToLibrary itself because runCatching is inline, so a title not
            // yet in the library gets no row.
            val existing = dao.getByContentId(contentId) ?: return
            // Passing the stored addedAtUnix keeps a refresh from moving the title in any ordering
            // by add time.
            dao.upsert(detail.toLibraryEntity(existing.addedAtUnix))
        }
    }
}
