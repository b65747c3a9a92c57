/*
 * Saves a user's catalogue order and disabled set for one profile, then triggers an account sync
 * and shows a toast. It acts as a (List, Set, Boolean) -> Unit callback whose invoke forwards to
 * apply. The constructor captures the catalogues loaded now, the provider order and the previously
 * disabled keys, and apply combines these with the edited order and disabled set. Mode 0, set by
 * the secondary constructor, writes the add-on keys and also updates the settings activity's
 * layout. Any other mode writes only the server keys.
 */
package app.addon.ui

import android.widget.Toast
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.CatalogOrderMerger
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ProfileSourceOrderStore
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

/**
 * Primary constructor, where mode picks the branch in apply. In mode 0 target must be an
 * AddonSettingsActivity, because apply casts it.
 */
internal class CatalogOrderSaver(
    private val mode: Int,
    private val providerOrder: List<String>,
    private val catalogMap: Map<String, String>,
    private val providerIds: Set<String>,
    private val disabledKeys: Set<String>,
    private val prefs: ProfileSourceOrderStore,
    private val profileId: String,
    private val target: androidx.appcompat.app.AppCompatActivity,
) : (List<String>, Set<String>, Boolean) -> Unit {
    /** The add-on catalogue saver of the settings screen (draft key to persistent key, listed keys). */
    constructor(
        providerOrder: List<String>,
        catalogMap: Map<String, String>,
        providerIds: Set<String>,
        disabledKeys: Set<String>,
        activity: AddonSettingsActivity,
        prefs: ProfileSourceOrderStore,
        profileId: String,
    ) : this(MODE_STREMIO, providerOrder, catalogMap, providerIds, disabledKeys, prefs, profileId, activity)

    override fun invoke(orderedKeys: List<String>, disabledKeys: Set<String>, shouldReset: Boolean) =
        apply(orderedKeys, disabledKeys, shouldReset)

    /**
     * orderedKeys and disabledKeys are the user's edits. Here disabledKeys shadows the field,
     * which is reached as this.disabledKeys. When shouldReset is true, both inputs are ignored and
     * an empty order and an empty disabled set are stored.
     */
    fun apply(orderedKeys: List<String>, disabledKeys: Set<String>, shouldReset: Boolean) {
        when (mode) {
            MODE_STREMIO -> {
                val resolvedOrder = if (shouldReset) {
                    emptyList()
                } else {
                    CatalogOrderMerger.buildSavedOrder(orderedKeys, providerOrder, catalogMap, providerIds)
                }
                val resolvedDisabled = if (shouldReset) {
                    emptySet()
                } else {
                    // Keys are compared after normalizeCatalogKey. Example: previously disabled
                    // {a, b}, loaded {a}, edited disabled {c}. The key a is dropped because the
                    // edit now decides it, and b survives if inferProviderId finds a provider for
                    // it, giving {b, c}.
                    val loadedKeys = catalogMap.keys.map { CatalogOrderMerger.normalizeCatalogKey(it) }.toSet()
                    // Keep disabled keys of catalogues not loaded now but still tied to a provider.
                    val preserved = this.disabledKeys
                        .filterNot { loadedKeys.contains(CatalogOrderMerger.normalizeCatalogKey(it)) }
                        .filter { CatalogOrderMerger.inferProviderId(it, providerIds) != null }
                    (preserved + disabledKeys).toSet()
                }
                // The activity's layout receives the same resolved values that are written to
                // prefs below.
                val activity = target as AddonSettingsActivity
                activity.layout.catalogOrder = resolvedOrder
                activity.layout.disabledCatalogs = resolvedDisabled
                // Each list is saved and then marked dirty under the same profile and key;
                // saveAccountChange is called once, after both.
                prefs.saveList(profileId, "addon_catalog_order", resolvedOrder)
                prefs.markDirty(profileId, "addon_catalog_order")
                prefs.saveList(profileId, "addon_disabled_catalogs", resolvedDisabled.toList())
                prefs.markDirty(profileId, "addon_disabled_catalogs")
                AccountSyncManager.saveAccountChange(activity.applicationContext)
                Toast.makeText(
                    activity,
                    if (shouldReset) "Catalogues reset to provider order." else "Catalogue order saved.",
                    Toast.LENGTH_SHORT,
                ).show()
            }

            else -> {
                // Same resolution as mode 0; only the storage keys and toast text differ. The
                // target is not cast here, so any AppCompatActivity works.
                val resolvedOrder = if (shouldReset) {
                    emptyList()
                } else {
                    CatalogOrderMerger.buildSavedOrder(orderedKeys, providerOrder, catalogMap, providerIds)
                }
                val resolvedDisabled = if (shouldReset) {
                    emptySet()
                } else {
                    val loadedKeys = catalogMap.keys.map { CatalogOrderMerger.normalizeCatalogKey(it) }.toSet()
                    // Keep disabled keys of catalogues not loaded now but still tied to a provider.
                    val preserved = this.disabledKeys
                        .filterNot { loadedKeys.contains(CatalogOrderMerger.normalizeCatalogKey(it)) }
                        .filter { CatalogOrderMerger.inferProviderId(it, providerIds) != null }
                    (preserved + disabledKeys).toSet()
                }
                prefs.saveList(profileId, "server_catalog_order", resolvedOrder)
                prefs.markDirty(profileId, "server_catalog_order")
                prefs.saveList(profileId, "server_disabled_catalogs", resolvedDisabled.toList())
                prefs.markDirty(profileId, "server_disabled_catalogs")
                AccountSyncManager.saveAccountChange(target.applicationContext)
                Toast.makeText(
                    target,
                    if (shouldReset) "Server libraries reset to default order." else "Server library order saved.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    companion object {
        private const val MODE_STREMIO = 0
    }
}
