/*
 * Pulls one account's server-side addon and profile config, writes it into the local profile,
 * addon, layout and parental stores, and reports whether anything the user sees changed.
 * syncProfiles runs the whole pass in order. It snapshots addon visibility and catalog layout,
 * applies remote addons, and maps remote addon ids to canonical local URLs. Each remote profile is
 * then matched to a local name and gets its settings written under that name, skipping settings
 * whose local copy is dirty. Before-and-after snapshots decide the return value.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonCollectionsStore
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonStore
import app.kotlin.AppHelpers
import app.tracking.IntegrationsStore

/** Fetch, normalize, and apply the server-managed profile/addon config for one account. */
internal class ProfileSync(
    private val accountId: Long,
    private val context: Context,
    private val accountKey: String,
) {
    /**
     * Returns true when addons, disabled URLs, collections of the active profile or catalog layout
     * differ after the pass. Returns false early if the account no longer matches the upload
     * generation or the fetch yields null.
     */
    suspend fun syncProfiles(): Boolean {
        if (AccountSyncManager.getUploadGeneration(context) != accountId) return false
        val client = AccountApiClient(context.applicationContext)
        val webConfig = AccountSyncManager.fetchWebConfig(client, accountKey, "addons")
            ?: return false
        // Checked again after the suspending fetch, because the generation may have moved to
        // another account while waiting.
        if (AccountSyncManager.getUploadGeneration(context) != accountId) return false
        val addonStore = AddonStore(context)
        // These snapshots are taken before any writes and compared at the end to detect visible
        // changes.
        val previewVisible = addonStore.visibleUrls()
        val previewDisabled = addonStore.disabledUrls()
        val layoutStore = AddonLayoutStore(context)
        val previewCatalogOrder = layoutStore.catalogOrder
        val previewDisabledCatalogs = layoutStore.disabledCatalogs

        var remote = webConfig
        // WebAddonSync.sync returns a count, and any positive count marks addons as changed; it
        // runs on the IO dispatcher.
        val addonsChanged = withContext(Dispatchers.IO) { WebAddonSync.sync(remote, context) } > 0

        // An empty remote config gets seeded with the defaults; a failed push keeps the fetched config.
        if (remote.addons.isEmpty() && remote.serverRevision == null) {
            addonStore.seedDefaultUrlsIfNeeded()
            // A push failure is swallowed, so remote stays the fetched config.
            runCatching { AccountSyncManager.pushConfig(context, accountKey, remote) }
                .getOrNull()
                ?.let { remote = it }
        }

        // Maps each installed URL's match key to its canonical form, so a remote manifest that
        // matches an installed addon resolves to the installed addon's URL. URLs with a null key
        // are dropped, and on duplicate keys the later one wins.
        val canonByKey = addonStore.installedUrls()
            .mapNotNull { orig -> addonStore.matchKey(orig)?.let { it to addonStore.canonicalizeUrl(orig) } }
            .toMap()
        // Addon ids resolve against the (possibly seeded) config; profiles below come from the fetched one.
        val idToResolvedUrl = remote.addons.associate { addon ->
            val key = addonStore.matchKey(addon.manifestUrl)
            // With no installed match, the remote manifest URL is canonicalized directly.
            addon.id to ((key?.let(canonByKey::get)) ?: addonStore.canonicalizeUrl(addon.manifestUrl))
        }

        val repo = ProfileRepository(context)
        val idMap = context.getSharedPreferences("profile_id_map", Context.MODE_PRIVATE)
        val addonsPrefs = context.getSharedPreferences("profile_addons", Context.MODE_PRIVATE)
        val gson = Gson()
        val kindPrefs = context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE)
        val avatarPrefs = context.getSharedPreferences("profile_avatars", Context.MODE_PRIVATE)
        val parentalStore = ParentalControl(context)
        var collectionsChanged = false

        // Iterates the fetched config, not the possibly seeded one, so seeding never adds
        // profiles.
        for (rp in webConfig.profiles) {
            // Blank-named profiles get no local profile and no id mapping.
            if (rp.name.isBlank()) continue
            val currentName = idMap.getString(rp.id, null)
            // The server renamed a known profile: the local profile is renamed and the id is
            // remapped to the new name.
            if (currentName != null && currentName != rp.name) {
                repo.renameProfile2(currentName, rp.name)
                idMap.edit().putString(rp.id, rp.name).apply()
                repo.removeLocalProfile(rp.name)
            } else if (currentName == null) {
                if (rp.name !in repo.getProfiles()) repo.addProfile(rp.name)
                idMap.edit().putString(rp.id, rp.name).apply()
                repo.removeLocalProfile(rp.name)
            } else {
                if (currentName !in repo.getProfiles()) repo.addProfile(currentName)
                repo.removeLocalProfile(currentName)
            }
            // Re-read after the branches above, so it reflects any rename just stored.
            val localName = idMap.getString(rp.id, null) ?: rp.name

            // Unknown addon ids are dropped, and distinct removes ids that resolve to the same
            // canonical URL.
            val resolvedOrigins = (rp.addons ?: emptyList()).mapNotNull { idToResolvedUrl[it] }
            addonsPrefs.edit().putString("profile_$localName", gson.toJson(resolvedOrigins.distinct())).apply()
            // Remote disabled URLs apply only while the profile has no local dirty edits.
            if (!addonStore.isDisabledDirty(localName)) {
                val disabled = AccountSyncManager.computeDisabledUrls(rp, idToResolvedUrl, addonStore)
                addonStore.setDisabledUrls(localName, disabled)
            }
            rp.appSettings?.let { settings ->
                settings.get("integrations")?.takeIf { it.isJsonObject }?.let {
                    it.asJsonObject?.let { json ->
                        IntegrationsStore(context).saveIntegrations(localName, AppHelpers.parseSyncSettings(json))
                    }
                }
            }
            // collectionsChanged is set only for the active profile, since other profiles don't
            // affect what is shown.
            AddonCollectionsStore(context).also { store ->
                if (!store.isDirty(localName)) {
                    val applied = store.setFromJson(localName, rp.appSettings?.get("collections"), markDirty = false)
                    if (applied && localName == repo.getActiveProfile()) collectionsChanged = true
                }
            }
            val sourceOrderStore = ProfileSourceOrderStore(context)
            val resolvedAddonOrder = (rp.addonOrder ?: emptyList()).mapNotNull { idToResolvedUrl[it] }
            sourceOrderStore.saveList(localName, "addons", resolvedAddonOrder)
            // Blank server entries are filtered, and the set drops duplicates.
            context.getSharedPreferences("profile_servers", Context.MODE_PRIVATE)
                .edit()
                .putStringSet("servers_$localName", (rp.servers ?: emptyList()).filter { it.isNotBlank() }.toSet())
                .apply()
            sourceOrderStore.saveList(localName, "servers", rp.serverOrder ?: emptyList())

            // Dirty flags are read before writing, and a null remote list leaves the stored list
            // untouched.
            val addonLayoutDirty = sourceOrderStore.isDirty(localName, "addon_catalog_order")
            val addonDisabledDirty = sourceOrderStore.isDirty(localName, "addon_disabled_catalogs")
            rp.catalogOrder?.takeIf { !addonLayoutDirty }
                ?.let { sourceOrderStore.saveList(localName, "addon_catalog_order", it) }
            rp.disabledCatalogs?.takeIf { !addonDisabledDirty }
                ?.let { sourceOrderStore.saveList(localName, "addon_disabled_catalogs", it) }

            val serverLayoutDirty = sourceOrderStore.isDirty(localName, "server_catalog_order")
            val serverDisabledDirty = sourceOrderStore.isDirty(localName, "server_disabled_catalogs")
            rp.serverCatalogOrder?.takeIf { !serverLayoutDirty }
                ?.let { sourceOrderStore.saveList(localName, "server_catalog_order", it) }
            rp.disabledServerCatalogs?.takeIf { !serverDisabledDirty }
                ?.let { sourceOrderStore.saveList(localName, "server_disabled_catalogs", it) }

            // Only the active profile's layout goes into the shared layout store, which is what
            // layoutChanged compares.
            if (localName == repo.getActiveProfile()) {
                if (!addonLayoutDirty) rp.catalogOrder?.let { layoutStore.catalogOrder = it }
                if (!addonDisabledDirty) rp.disabledCatalogs?.let { layoutStore.disabledCatalogs = it.toSet() }
            }

            kindPrefs.edit().putString("profile_$localName", rp.kind).apply()
            // An avatar is stored only if it is non-blank and known, otherwise the previous avatar
            // stays.
            rp.avatar
                ?.takeIf { !it.isBlank() && ProfileAvatars.isKnownAvatar(it) }
                ?.let { avatarPrefs.edit().putString("profile_$localName", it).apply() }

            // vod, series, addons and maxAge are overwritten from the remote policy, while
            // addonMode, serverMode and unrated fall back to local values when absent. If
            // serverMode is unrecognised, for example "some", servers becomes true and the local
            // serverMode is kept.
            rp.parental?.let { remoteParental ->
                val policy = parentalStore.loadPolicy(localName)
                val remoteServerMode = remoteParental.serverMode
                    ?.takeIf { it in setOf("all", "selected", "none") }
                parentalStore.savePolicy(
                    localName,
                    policy.copy(
                        vod = remoteParental.vod,
                        series = remoteParental.series,
                        addons = remoteParental.addons,
                        servers = if (remoteServerMode != null) remoteParental.servers else true,
                        addonMode = remoteParental.addonMode ?: policy.addonMode,
                        serverMode = remoteServerMode ?: policy.serverMode,
                        maxAge = remoteParental.maxAge,
                        unrated = remoteParental.unrated ?: policy.unrated,
                    ),
                )
            }
        }

        // Saves local names in the server's profile order, using the id mapping where present and
        // dropping blank names.
        val finalOrder = webConfig.profiles.mapNotNull { (idMap.getString(it.id, null) ?: it.name).takeIf(String::isNotBlank) }
        repo.saveProfileOrder(finalOrder)

        val addonsAfter = addonStore.visibleUrls()
        val disabledAfter = addonStore.disabledUrls()
        val layoutChanged = layoutStore.catalogOrder != previewCatalogOrder ||
            layoutStore.disabledCatalogs != previewDisabledCatalogs
        // addonsChanged covers changes that the visibility snapshots may not show.
        return addonsChanged || previewVisible != addonsAfter || previewDisabled != disabledAfter ||
            collectionsChanged || layoutChanged
    }
}
