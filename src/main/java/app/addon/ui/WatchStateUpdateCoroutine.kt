/*
 * Adds or removes a content item in the local library and mirrors the change to account watch
 * state. Removal deletes by content id; otherwise the meta preview is upserted as a library
 * entity.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.toLibraryEntity
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AddonLibraryDao

suspend fun watchStateUpdate(
    host: ContentMenuBuilder,
    contentId: String,
    meta: MetaPreview,
    remove: Boolean,
    dao: AddonLibraryDao,
) {
    if (remove) {
        dao.deleteByContentId(contentId)
        AccountSyncManager.removeWatchState(host.context, contentId)
    } else {
        dao.upsert(meta.toLibraryEntity())
        AccountSyncManager.markWatchState(host.context, contentId)
    }
}
