/*
 * Delegates enrichment of a bare preview to the activity's repository, which may return null.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

suspend fun AddonsBrowseActivity.previewEnricher(item: MetaPreview): MetaPreview? {
    return repository.enrichBarePreview(item)
}
