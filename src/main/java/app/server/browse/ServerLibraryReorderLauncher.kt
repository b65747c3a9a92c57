/*
 * Gathers every library of the connected media servers into one reorderable list and opens the
 * reorder dialog for the active profile. launch falls back to all stored servers when none is
 * enabled, reads libraries on the IO dispatcher, then builds catalog entries whose labels are
 * keyed by normalized row id. The profile's saved order and hidden set are merged with the current
 * catalogs, and a CatalogOrderSaver built from the same data is passed to the dialog to store the
 * result.
 */
package app.server.browse

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.addon.ui.CatalogOrderSaver
import app.kotlin.SupportUtils
import app.ui.CatalogItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.CatalogOrderMerger
import tv.mitalin.iptv.addon.OrderableCatalog
import tv.mitalin.iptv.data.ProfileSourceOrderStore
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.server.ServerStore

/**
 * Opens the reorder dialog for server libraries. Section keys are
 * `srvrow_{serverId}_{sectionId}_{type}`.
 */
internal object ServerLibraryReorderLauncher {
    fun launch(activity: AppCompatActivity, anchor: View?) {
        val repository = ServerRepository(activity)
        val serverStore = ServerStore(activity)
        val enabled = repository.enabledServers()
        val serversForReorder = if (enabled.isNotEmpty()) enabled else serverStore.list()
        if (serversForReorder.isEmpty()) {
            Toast.makeText(activity, "No media servers connected.", Toast.LENGTH_SHORT).show()
            return
        }
        activity.lifecycleScope.launch {
            val serverSections = withContext(Dispatchers.IO) {
                serversForReorder.map { server ->
                    server to server.libraries
                }
            }
            // Stops if the activity closed while libraries were being read, since the dialog and
            // toasts need a live activity.
            if (activity.isFinishing || activity.isDestroyed) return@launch

            val mergeCatalogs = mutableListOf<OrderableCatalog>()
            val catalogLabels = mutableMapOf<String, CatalogItem>()
            val serverCatalogMap = mutableMapOf<String, String>()
            // Every server is recorded as a provider id for the saver, even one without libraries.
            val hasServerSection = mutableSetOf<String>()
            serverSections.forEach { (server, sections) ->
                hasServerSection.add(server.id)
                sections.forEach { section ->
                    val rowCatalogId = "srvrow_${server.id}_${section.id}_${section.type}"
                    val normalized = CatalogOrderMerger.normalizeCatalogKey(rowCatalogId)
                    serverCatalogMap[rowCatalogId] = server.id
                    mergeCatalogs += OrderableCatalog(rowCatalogId, server.id)
                    // Labels use the normalized id so ids returned by mergeOrder can be matched
                    // after the same normalization.
                    catalogLabels[normalized] = CatalogItem(
                        rowCatalogId,
                        section.name,
                        "${server.name} · ${server.type.displayName}",
                        section.type.uppercase(),
                        visible = true
                    )
                }
            }
            // Servers exist, but none of them has any libraries loaded.
            if (mergeCatalogs.isEmpty()) {
                Toast.makeText(
                    activity,
                    "No server libraries loaded yet. Open Media Servers to refresh libraries.",
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }

            // Order and hidden catalogs are stored per profile; the name falls back to "Default"
            // when none is set.
            val profile = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            val sourceOrderStore = ProfileSourceOrderStore(activity)
            val savedSourceOrder = sourceOrderStore.loadList(profile, "server_catalog_order")
            val hiddenCatalogs = sourceOrderStore.loadList(profile, "server_disabled_catalogs").toSet()
            val hiddenNormalized = hiddenCatalogs.map {
                CatalogOrderMerger.normalizeCatalogKey(it)
            }.toSet()
            val merge = CatalogOrderMerger.mergeOrder(savedSourceOrder, mergeCatalogs)
            // mapNotNull drops merged ids that match no current library; an entry is marked
            // invisible when its normalized id is in the hidden set.
            val reorderCatalogs = merge.mapNotNull { catalogId ->
                val k = CatalogOrderMerger.normalizeCatalogKey(catalogId)
                catalogLabels[k]?.copy(visible = k !in hiddenNormalized)
            }
            // The dialog also receives the raw ids of the current libraries in discovery order.
            val reorderCatalogKeys = mergeCatalogs.map { it.key }
            val onSave = CatalogOrderSaver(
                mode = 1,
                providerOrder = savedSourceOrder,
                catalogMap = serverCatalogMap,
                providerIds = hasServerSection,
                disabledKeys = hiddenCatalogs,
                prefs = sourceOrderStore,
                profileId = profile,
                target = activity,
            )
            SupportUtils.showReorderDialog(activity, "Reorder Server Libraries", ArrayList(reorderCatalogs), reorderCatalogKeys, false, anchor, onSave)
        }
    }
}
