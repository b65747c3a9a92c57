/*
 * Fetches addon meta for a resume item from the activity's repository, stores it in AddonMetaCache
 * and then binds the resume preview with it; when the meta is null nothing is cached or bound.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

internal class AddonResumeMetaLoader(private val activity: AddonsBrowseActivity, private val type: String, private val id: String, private val item: BrowseItem, private val entity: ResumePlaybackEntity) {
    suspend fun run() {
        val meta = activity.repository.meta(type, id)
        if (meta != null) {
            AddonMetaCache.put(type, id, meta)
            // The preview is bound on the main thread whatever dispatcher run() was called on.
            withContext(Dispatchers.Main) {
                activity.bindResumePreview(entity, item, meta)
            }
        }
    }
}
