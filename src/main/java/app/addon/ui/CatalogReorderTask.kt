/*
 * Builds and opens the catalogue reorder dialog for the active profile. reorderCatalogs loads
 * addon catalogues on the IO dispatcher and the profile's collections, then lists them in a
 * default order: pinned collections, addon catalogues, then unpinned collections. For each entry
 * it records a display item under its normalized key and a persistent key. The stored order and
 * hidden keys come from the per-profile store when present, otherwise from the activity layout.
 * They are merged with the default list, matched to display items, and handed with a
 * CatalogOrderSaver to SupportUtils.showReorderDialog.
 */
package app.addon.ui

import android.content.Context
import android.view.View
import android.widget.Toast
import app.kotlin.SupportUtils
import app.ui.CatalogItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonCollectionsStore
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.CatalogOrderMerger
import tv.mitalin.iptv.addon.OrderableCatalog
import tv.mitalin.iptv.data.ProfileSourceOrderStore
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

class CatalogReorderTask(
    private val activity: AddonSettingsActivity,
    private val rootLayout: View,
    private val repository: AddonRepository,
) {
    suspend fun reorderCatalogs() {
        val allCatalogs = withContext(Dispatchers.IO) { CatalogFetchAction(repository).run() as List<AddonRepository.CatalogueEntry> }

        // Ordering and hidden catalogs are stored per active profile.
        val activeProfileId = activity.getSharedPreferences(
            "profile_prefs", Context.MODE_PRIVATE,
        ).getString("active_profile", "Default") ?: "Default"
        // Collections whose safeFolders list is empty are left out entirely, so they neither
        // appear in the dialog nor count toward the emptiness check below.
        val collections = AddonCollectionsStore(activity)
            .getForProfile(activeProfileId)
            .filter { it.safeFolders.isNotEmpty() }

        // The dialog is skipped only when both sources are empty; a profile with collections but
        // no catalogues still gets it.
        if (allCatalogs.isEmpty() && collections.isEmpty()) {
            Toast.makeText(activity, "No catalogues installed.", Toast.LENGTH_SHORT).show()
            return
        }

        val orderable = mutableListOf<OrderableCatalog>()
        val keyToDisplay = mutableMapOf<String, app.ui.CatalogItem>()
        // Catalog key -> key used in the reorder list (canonical addon URL or
        // the collection key itself).
        val draftKeyToPersistent = mutableMapOf<String, String>()
        // Receives the persistent key of every entry, in the same loops that fill orderable, and
        // is passed unchanged to CatalogOrderSaver.
        val initiallyHidden = mutableSetOf<String>()

        // Pinned collections come first.
        collections.filter { it.pinToTop == true }.forEach { col ->
            val draftKey = "collection_${col.id}"
            // Display items are stored under the normalized key so later lookups from the merged
            // order match, while the item itself keeps the raw draft key.
            val normalized = CatalogOrderMerger.normalizeCatalogKey(draftKey)
            initiallyHidden += draftKey
            draftKeyToPersistent[draftKey] = draftKey
            orderable += OrderableCatalog(draftKey, draftKey)
            keyToDisplay[normalized] = app.ui.CatalogItem(
                key = draftKey,
                title = col.title,
                sourceLabel = "Custom Collection · Pinned",
                badge = "COLLECTION",
                visible = true,
            )
        }

        allCatalogs.forEach { e ->
            // Use the addon's canonical URL when the store knows one.
            val canonical = activity.store.canonicalizeUrl(e.addonUrl) ?: e.addonUrl
            val normalizedKey = CatalogOrderMerger.normalizeCatalogKey(e.key)
            initiallyHidden += canonical
            draftKeyToPersistent[e.key] = canonical
            orderable += OrderableCatalog(e.key, canonical)
            // For example, a blank safeName with displayTitle "Top" gives the title "Top".
            val addonName = e.catalog.safeName.ifBlank { e.displayTitle }
            // If two catalogue keys normalize to the same value, the later entry's display item
            // replaces the earlier one.
            keyToDisplay[normalizedKey] = app.ui.CatalogItem(
                key = e.key,
                title = addonName,
                sourceLabel = "${e.addonName} · ${e.catalog.type.replaceFirstChar { c -> c.uppercase() }}",
                badge = e.catalog.type.uppercase(),
                visible = true,
            )
        }

        collections.filter { it.pinToTop != true }.forEach { col ->
            val draftKey = "collection_${col.id}"
            val normalized = CatalogOrderMerger.normalizeCatalogKey(draftKey)
            initiallyHidden += draftKey
            draftKeyToPersistent[draftKey] = draftKey
            orderable += OrderableCatalog(draftKey, draftKey)
            keyToDisplay[normalized] = app.ui.CatalogItem(
                key = draftKey,
                title = col.title,
                sourceLabel = "Custom Collection",
                badge = "COLLECTION",
                visible = true,
            )
        }

        // Per-profile values take precedence over the global layout settings.
        val performancePrefs = ProfileSourceOrderStore(activity)

        // hasStoredValue decides the source, so any stored per-profile list, even an empty one,
        // replaces the layout's catalogOrder.
        val storedOrder = if (performancePrefs.hasStoredValue(activeProfileId, "addon_catalog_order")) {
            performancePrefs.loadList(activeProfileId, "addon_catalog_order")
        } else {
            activity.layout.catalogOrder
        }
        val storedHidden = if (performancePrefs.hasStoredValue(activeProfileId, "addon_disabled_catalogs")) {
            performancePrefs.loadList(activeProfileId, "addon_disabled_catalogs").toSet()
        } else {
            activity.layout.disabledCatalogs
        }
        // Normalize hidden keys so they compare against normalized catalog keys.
        val storedHiddenNormalized = storedHidden.map { CatalogOrderMerger.normalizeCatalogKey(it) }.toSet()

        val mergedOrder = CatalogOrderMerger.mergeOrder(storedOrder, orderable)

        // Keys from the merged order with no display item, such as an uninstalled addon's
        // catalogue, are dropped. Each kept item is hidden when its normalized key is in the
        // hidden set.
        val allItems = mergedOrder.mapNotNull { key ->
            val normalizedKey = CatalogOrderMerger.normalizeCatalogKey(key)
            val item = keyToDisplay[normalizedKey] ?: return@mapNotNull null
            item.copy(visible = normalizedKey !in storedHiddenNormalized)
        }

        // These keys keep the default build order from the loops above and are not affected by the
        // stored order.
        val initialOrderKeys = orderable.map { it.key }

        // The saver gets the stored hidden keys as loaded, not the normalized copy used for
        // visibility.
        val onSave = CatalogOrderSaver(
            storedOrder, draftKeyToPersistent, initiallyHidden, storedHidden,
            activity, performancePrefs, activeProfileId,
        )

        SupportUtils.showReorderDialog(
            activity,
            "Reorder Catalogues",
            ArrayList(allItems),
            initialOrderKeys,
            true,
            rootLayout,
            onSave,
        )
    }
}
