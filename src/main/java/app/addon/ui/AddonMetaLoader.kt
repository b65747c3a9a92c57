/*
 * Fetches the metadata detail for the streams activity's current content type and id from its
 * add-on repository.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

class AddonMetaLoader(private val activity: AddonStreamsActivity) {

    suspend fun load(): MetaDetail? =
        activity.addonRepository.meta(activity.contentType, activity.metaId)
}
