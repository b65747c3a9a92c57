/*
 * Sorts catalogues into those that can be shown at once from AddonCatalogCache and those that
 * still need fetching. Each catalogue with cached previews is filtered through
 * AddonsHomeLoader.filterPreviews into instantCatalogues under its key. The rest are appended to
 * missingCatalogues, and keys served from stale data are added to staleKeys.
 */
package app.addon.ui

import java.util.concurrent.ConcurrentHashMap
import tv.mitalin.iptv.addon.AddonCatalogCache
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

internal suspend fun preloadAddonCatalogues(
    catalogues: List<AddonRepository.CatalogueEntry>,
    activity: AddonsBrowseActivity,
    instantCatalogues: ConcurrentHashMap<String, List<CatalogItem>>,
    missingCatalogues: MutableList<AddonRepository.CatalogueEntry>,
    staleKeys: ConcurrentHashMap.KeySetView<String, Boolean>,
    parentalPolicy: ParentalPolicy,
    parentalControl: ParentalControl,
    adultFilterAvailable: Boolean,
    deviceCountry: String,
    genreExcludes: Set<String>,
    excludedProducers: Map<String, String>,
) {
    catalogues.forEach { catalogue ->
        val freshPreviews = AddonCatalogCache.get(activity, catalogue.key)
        // Stale data is read only when get returns null, and the key goes into staleKeys even if
        // that stale list is empty.
        val usableCatalog = freshPreviews ?: AddonCatalogCache.getStale(activity, catalogue.key)
            ?.also { staleKeys.add(catalogue.key) }

        // Null and empty lists both count as missing, so a fresh but empty list is never replaced
        // by stale data.
        if (!usableCatalog.isNullOrEmpty()) {
            // The series flag depends only on the add-on URL containing cinemeta, in any letter
            // case.
            val isSeries = catalogue.addonUrl.contains("cinemeta", ignoreCase = true)
            instantCatalogues[catalogue.key] = AddonsHomeLoader.filterPreviews(
                activity,
                parentalPolicy,
                parentalControl,
                adultFilterAvailable,
                deviceCountry,
                genreExcludes,
                excludedProducers,
                usableCatalog,
                isSeries)
        } else {
            missingCatalogues += catalogue
        }
    }
}
