/*
 * Loads one catalogue's rows while holding the activity's catalogue mutex, tries to add posters
 * within a time limit, caches the rows under the entry key and returns them after
 * AddonsHomeLoader.filterPreviews applies the parental policy and preference settings. An empty or
 * failed repository fetch returns an empty list.
 */
package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import tv.mitalin.iptv.addon.AddonCatalogCache
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

class AddonCatalogueLoader(
    private val savedActivity: AddonsBrowseActivity,
    private val savedEntry: AddonRepository.CatalogueEntry,
    private val savedScope: CoroutineScope,
    private val savedPolicy: ParentalPolicy,
    private val savedPrefs: ParentalControl,
    private val savedGenre: Boolean,
    private val savedIds: String,
    private val savedOptions: Set<String>,
    private val savedRows: Map<String, String>
    ) {
    // Catalogue loads for this activity run one at a time.
    suspend operator fun invoke(): List<CatalogItem> = savedActivity.catalogMutex.withLock {
        val activity = savedActivity
        val entry = savedEntry
        var addons = run {
            val repository = activity.repository
            // A thrown fetch error is swallowed and treated the same as an empty catalogue.
            Result.runCatching { repository.catalogRows(entry) }.getOrDefault(emptyList())
            }
        // Returning here means an empty catalogue is neither enriched nor cached.
        if (addons.isEmpty()) return@withLock emptyList()

        // Enriching the rows may take at most 2 s; on failure or timeout the plain rows are kept.
        val withMeta = runCatching {
            withTimeout(2000L) { activity.fetchMissingPosters(addons, 20) }
            }.getOrNull()
        val rows = run {
            if (withMeta != null) {
                addons = withMeta
            }
            // The rows are cached before filterPreviews runs, with posters only if enrichment
            // finished in time.
            AddonCatalogCache.put(activity, entry.key, addons)
            // The flag is true when the addon URL contains "cinemeta" in any letter case, e.g. an
            // upper-case host still matches.
            val cinemeta = entry.addonUrl.contains("cinemeta", ignoreCase = true)
            AddonsHomeLoader.filterPreviews(activity, savedPolicy, savedPrefs, savedGenre, savedIds, savedOptions, savedRows, addons, cinemeta)
            }
        rows
        }
    }
