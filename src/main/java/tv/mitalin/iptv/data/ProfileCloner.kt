/*
 * Creates a new profile as a copy of an existing one while holding the lock of
 * SharedInstanceHolder.instance. The steps run in a fixed order. First the name, the profile
 * count, duplicates and the source's existence are checked. Then the profile is registered and a
 * payload is built and saved under the new name. Next, each per-profile store is copied by loading
 * it under the source name and saving it under the new one. Last, the source name is recorded
 * under a "cloned_from_" key. Except for the sports preferences, an exception from any store after
 * addProfile propagates with the new profile already added and only partly filled.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.addon.AddonCollectionsStore
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.sports.SportsPortablePreferences

// Copies a profile's data and per-profile settings into a newly added
// profile, holding the shared profile lock. Returns false if the new name is
// invalid or already taken, the profile limit is reached, or the source
// profile does not exist.
internal class ProfileCloner(
    private val newProfileName: String,
    private val manager: ProfileRepository,
    private val sourceProfileName: String
) {
    suspend fun clone(): Boolean {
        // The matching unlock sits in the finally block, so every early return and every thrown
        // exception releases the lock.
        val mutex = SharedInstanceHolder.instance
        mutex.lock()
        try {
            // Every check and write uses the trimmed name, so " Kids " is stored and compared as
            // "Kids".
            val cleanName = newProfileName.trim()
            val valid = ProfileRepository.isValidProfileName(cleanName)
            if (!valid) {
                return false
            }
            val profiles = manager.getProfiles()
            // The count limit applies before adding: with 50 profiles already present, the call
            // returns false.
            if (profiles.size >= 50) {
                return false
            }
            // Duplicates are checked ignoring case, so "kids" is rejected when "Kids" exists.
            if (profiles.any { it.equals(cleanName, ignoreCase = true) }) {
                return false
            }
            // The source is matched exactly and untrimmed, unlike the case-insensitive duplicate
            // check above.
            if (!profiles.contains(sourceProfileName)) {
                return false
            }

            // The profile is registered before any data is copied, so every later write targets a
            // name the repository already lists.
            manager.addProfile(cleanName)

            val db = AppDatabase.getInstance(manager.context)
            // The playlists are read once here, and the live-source branch keys each hidden-group,
            // blocked-group and live-order map by these playlist ids.
            val allPlaylists = db.playlistDao().getAllOrdered()

            // The active profile is read from its live stores; any other
            // profile from its saved payload. The last four lists start
            // empty in the clone either way.
            val sourceData = if (sourceProfileName == manager.getActiveProfile()) {
                // These stores take no profile name, so they reflect whatever profile is currently
                // active.
                val lockStore = ParentalPinStore(manager.context)
                val channelVisibility = ChannelStateStore(manager.context)
                val groupVisibility = PlaylistSettingsStore(manager.context)
                val playlistCategories = GroupOrderStore(manager.context)
                val profileMaps = GroupSettingsStore(manager.context)
                ProfileManager.ProfilePayload(
                    db.favouriteDao().observeAllSnapshot(),
                    lockStore.getLockedCategories(),
                    lockStore.prefs.getString("pin_hash", null),
                    lockStore.getLockedEntries(),
                    channelVisibility.getHiddenStreamIds().toSet(),
                    channelVisibility.getBlockedStreamIds().toSet(),
                    allPlaylists.associate { it.id to groupVisibility.getHiddenGroupIds(it.id) },
                    allPlaylists.associate { it.id to groupVisibility.getBlockedGroupIds(it.id) },
                    allPlaylists.associate { it.id to playlistCategories.getLiveOrder(it.id) },
                    playlistCategories.getAllOrders("vod"),
                    playlistCategories.getAllOrders("series"),
                    profileMaps.getAllSettings(),
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    emptyList()
                )
            } else {
                val stored = manager.loadPayload(sourceProfileName)
                if (stored == null) {
                    // With no saved payload, the clone gets empty favourites, empty locked
                    // categories and a null third field; the remaining fields are left to the
                    // constructor's defaults.
                    ProfileManager.ProfilePayload(emptyList(), emptySet(), null)
                } else {
                    // Null collections from the saved payload become empty ones, while fields 3, 4
                    // and 9 to 12 pass through unchanged.
                    stored.copy(
                        stored.favourites ?: emptyList(),
                        stored.lockedCategories ?: emptySet(),
                        stored.component3(),
                        stored.component4(),
                        stored.hiddenChannelIds ?: emptySet(),
                        stored.blockedChannelIds ?: emptySet(),
                        stored.hiddenGroupIds ?: emptyMap(),
                        stored.blockedGroupIds ?: emptyMap(),
                        stored.component9(),
                        stored.component10(),
                        stored.component11(),
                        stored.component12(),
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        emptyList()
                    )
                }
            }
            manager.savePayload(cleanName, sourceData)

            // A missing source kind becomes "default".
            val kinds = manager.context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE)
            val sourceKind = kinds.getString("profile_" + sourceProfileName, "default") ?: "default"
            kinds.edit().putString("profile_" + cleanName, sourceKind).apply()

            val avatars = ProfileAvatarStore(manager.context)
            var sourceAvatar: String? = null
            val key = "profile_" + sourceProfileName
            // A stored avatar is kept only if ProfileAvatars.isKnownAvatar accepts it. An absent
            // or unknown value falls back to whatever getAvatar returns for the source.
            val raw = avatars.prefs.getString(key, null)
            if (raw != null) {
                val valid2 = ProfileAvatars.isKnownAvatar(raw)
                if (valid2) {
                    sourceAvatar = raw
                }
            }
            if (sourceAvatar == null) {
                sourceAvatar = avatars.getAvatar(sourceProfileName)
            }
            avatars.setAvatar(cleanName, sourceAvatar)

            val store = ProfileStore(manager.context)
            // Playlists and content are copied as loaded from the source, with no filtering.
            store.savePlaylists(cleanName, store.loadPlaylists(sourceProfileName))
            store.saveContent(cleanName, store.loadContent(sourceProfileName))

            val sourceAddonSelections = ProfileAddonStore(manager.context)
            sourceAddonSelections.saveProfileAddons(cleanName, sourceAddonSelections.getProfileAddons(sourceProfileName))

            val sourceAddonStore = AddonStore(manager.context)
            sourceAddonStore.setDisabledUrls(cleanName, sourceAddonStore.disabledUrls(sourceProfileName))

            val sourceCollections = AddonCollectionsStore(manager.context)
            sourceCollections.setForProfile(cleanName, sourceCollections.getForProfile(sourceProfileName),
                true)

            val sourceEmbedded = ProfileServersStore(manager.context)
            sourceEmbedded.saveServerIds(cleanName, sourceEmbedded.loadServerIds(sourceProfileName))

            val sourceOrders = ProfileSourceOrderStore(manager.context)
            val orderKeys = ProfileSourceOrderStore.profileKeys
            // Only keys the source has actually stored are copied, and each copied key is marked
            // dirty for the clone. Keys the source never set stay unset rather than becoming empty
            // lists.
            for (orderKey in orderKeys) {
                if (sourceOrders.hasStoredValue(sourceProfileName, orderKey)) {
                    sourceOrders.saveList(cleanName, orderKey, sourceOrders.loadList(sourceProfileName, orderKey))
                    sourceOrders.markDirty(cleanName, orderKey)
                }
            }

            // When cloning the active profile, its live addon layout (catalog
            // order / disabled catalogs) is copied into the new profile unless
            // the source already has its own stored entry.
            if (sourceProfileName == manager.getActiveProfile()) {
                val layout = AddonLayoutStore(manager.context)
                // Example: the source has no stored "addon_catalog_order" and the live layout
                // lists three catalogs, so those three become the clone's list. An empty layout
                // list writes nothing.
                if (!sourceOrders.hasStoredValue(sourceProfileName, "addon_catalog_order")
                    && layout.catalogOrder.isNotEmpty()
                ) {
                    sourceOrders.saveList(cleanName, "addon_catalog_order", layout.catalogOrder)
                    sourceOrders.markDirty(cleanName, "addon_catalog_order")
                }
                if (!sourceOrders.hasStoredValue(sourceProfileName, "addon_disabled_catalogs")
                    && layout.disabledCatalogs.isNotEmpty()
                ) {
                    // toList() turns the layout's disabled catalogs into the list passed to
                    // saveList.
                    sourceOrders.saveList(
                        cleanName,
                        "addon_disabled_catalogs",
                        layout.disabledCatalogs.toList()
                    )
                    sourceOrders.markDirty(cleanName, "addon_disabled_catalogs")
                }
            }

            val sourceParental = ParentalControl(manager.context)
            // Parental settings are read under the source name and written under the new name.
            sourceParental.setSettings(cleanName, sourceParental.getSettings(sourceProfileName))

            // Any exception while reading or applying the sports preferences is swallowed, so the
            // clone still returns true without them.
            runCatching {
                val snap = SportsPortablePreferences(manager.context, sourceProfileName).snapshot()
                SportsPortablePreferences(manager.context, cleanName).apply(snap)
            }

            val editor = manager.prefs.edit()
            val key2 = "cloned_from_" + cleanName
            val isBlank = sourceProfileName.isBlank()
            // A blank source name removes any existing "cloned_from_" entry for the new name
            // instead of storing a blank value.
            if (isBlank) {
                editor.remove(key2)
            } else {
                editor.putString(key2, sourceProfileName)
            }
            // apply() queues the preference write without waiting for it, and true is returned
            // once every step above has finished.
            editor.apply()
            return true
        } finally {
            mutex.unlock()
        }
    }
}
