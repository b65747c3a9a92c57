package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity

/**
 * The profiles of this device and what the active one may see.
 *
 * Profile names live in "profile_prefs": "profiles_list" (the set), "profiles_order" (a JSON list)
 * and "active_profile". Each inactive profile keeps its data in files/profile_{name}.json; the
 * active profile's data lives in the shared stores and tables.
 */
class ProfileRepository(context: Context) {

    val context: Context = context.applicationContext ?: context
    val prefs: SharedPreferences = this.context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
    val profilePrefs: SharedPreferences get() = prefs
    private val gson = Gson()

    /** Profile names in their saved order; profiles missing from the order follow by name. */
    fun getProfiles(): List<String> {
        val names = prefs.getStringSet("profiles_list", null)?.toSet() ?: setOf(DEFAULT)
        val order = readOrder().filter { it in names }
        return (order + names.filter { it !in order }.sortedWith(String.CASE_INSENSITIVE_ORDER)).distinct()
    }

    val profiles: List<String>
        @JvmName("profilesValue") get() = getProfiles()

    fun getProfileNames(): List<String> = getProfiles()

    fun getActiveProfile(): String = prefs.getString("active_profile", DEFAULT) ?: DEFAULT

    val activeProfile: String
        @JvmName("activeProfileValue") get() = getActiveProfile()

    fun activeProfileId(): String = getActiveProfile()

    fun getActiveProfileId(): String = getActiveProfile()

    /** The instance form of [Companion.isValidProfileName]. */
    fun isValidProfileName(name: String): Boolean = Companion.isValidProfileName(name)

    fun addProfile(name: String) {
        val names = getProfiles()
        if (names.contains(name)) return
        val updated = names + name
        prefs.edit()
            .putStringSet("profiles_list", updated.toSet())
            .putString("profiles_order", gson.toJson(updated))
            .commit()
    }

    /** Renames a profile and carries its per-profile data over to the new name. */
    fun renameProfile(oldName: String, newName: String) {
        val name = newName.trim()
        val names = getProfiles()
        if (name == oldName || oldName !in names || !isValidProfileName(name) || names.any { it != oldName && it.equals(name, ignoreCase = true) }) return
        val updated = names.map { if (it == oldName) name else it }
        val editor = prefs.edit()
            .putStringSet("profiles_list", updated.toSet())
            .putString("profiles_order", gson.toJson(updated))
        if (getActiveProfile() == oldName) editor.putString("active_profile", name)
        editor.commit()
        payloadFile(oldName).takeIf { it.exists() }?.renameTo(payloadFile(name))
        val store = ProfileStore(context)
        store.savePlaylists(name, store.loadPlaylists(oldName))
        store.saveContent(name, store.loadContent(oldName))
        store.clearProfile(oldName)
        val parental = ParentalControl(context)
        parental.savePolicy(name, parental.loadPolicy(oldName))
        ProfileAvatarStore(context).setAvatar(name, ProfileAvatarStore(context).getAvatar(oldName))
        for (prefsName in listOf("profile_kind", "profile_addons")) {
            val other = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            other.getString("profile_$oldName", null)?.let {
                other.edit().putString("profile_$name", it).remove("profile_$oldName").apply()
            }
        }
        val servers = ProfileServersStore(context)
        servers.saveServerIds(name, servers.loadServerIds(oldName))
        AddonStore(context).renameProfile(oldName, name)
    }

    /** The rename that the server's profile list applies: the same as [renameProfile]. */
    fun renameProfile2(oldName: String, newName: String) = renameProfile(oldName, newName)

    /**
     * Deletes a profile and its stored data. The last profile stays; deleting the active one
     * first switches to the first remaining profile.
     */
    suspend fun deleteProfile(name: String) {
        val names = getProfiles()
        if (name !in names || names.size <= 1) return
        val remaining = names - name
        if (getActiveProfile() == name) activateProfile(remaining.first())
        prefs.edit()
            .putStringSet("profiles_list", remaining.toSet())
            .putString("profiles_order", gson.toJson(remaining))
            .remove("cloned_from_$name")
            .commit()
        payloadFile(name).delete()
        ProfileStore(context).clearProfile(name)
        AddonStore(context).removeProfile(name)
    }

    /** Clears the "created here, copied from" mark once the server knows the profile. */
    fun removeLocalProfile(name: String) {
        if (prefs.contains("cloned_from_$name")) prefs.edit().remove("cloned_from_$name").apply()
    }

    fun saveProfileOrder(order: List<String>) {
        val names = getProfiles()
        val ordered = (order.filter { it in names } + names.filter { it !in order }).distinct()
        prefs.edit().putString("profiles_order", gson.toJson(ordered)).apply()
    }

    /** The stored data of a profile that is not active; null when none was saved. */
    fun loadPayload(name: String): ProfileManager.ProfilePayload? {
        val file = payloadFile(name)
        if (!file.exists()) return null
        return runCatching { gson.fromJson(file.readText(), ProfileManager.ProfilePayload::class.java) }.getOrNull()
    }

    fun savePayload(name: String, payload: ProfileManager.ProfilePayload) {
        payloadFile(name).writeText(gson.toJson(payload))
    }

    /** The active profile's settings as they stand in the live stores. */
    suspend fun buildPayload(): ProfileManager.ProfilePayload = ProfileLoader(this).load()

    /**
     * Makes [name] the active profile: its saved data replaces the live tables and stores (a
     * profile with no saved data starts empty). The caller saves the outgoing profile first.
     */
    suspend fun activateProfile(name: String) = withContext(Dispatchers.IO) {
        val payload = loadPayload(name)
        AppDatabase.getInstance(context).restoreProfile(payload)
        ChannelStateStore(context).replaceChannelState(
            payload?.hiddenChannelIds ?: emptySet(),
            payload?.blockedChannelIds ?: emptySet(),
        )
        val playlistSettings = PlaylistSettingsStore(context)
        for (playlist in AppDatabase.getInstance(context).playlistDao().getAllOrdered()) {
            playlistSettings.updateSettings(playlist.id) {
                it.copy(
                    hiddenGroupIds = payload?.hiddenGroupIds?.get(playlist.id) ?: emptySet(),
                    blockedGroupIds = payload?.blockedGroupIds?.get(playlist.id) ?: emptySet(),
                )
            }
        }
        GroupSettingsStore(context).importSettings(payload?.groupSettings)
        val orders = GroupOrderStore(context)
        orders.saveLiveOrders(payload?.groupOrder)
        orders.saveAllOrders("vod", payload?.vodGroupOrder)
        orders.saveAllOrders("series", payload?.seriesGroupOrder)
        ParentalPinStore(context).restoreLocks(
            payload?.lockedCategories ?: emptySet(),
            payload?.pinHash,
            payload?.parentalSettings ?: emptyMap(),
        )
        prefs.edit().putString("active_profile", name).commit()
        Unit
    }

    /** Switches to [name] on the IO dispatcher, saving the current profile's data first. */
    suspend fun runOnIo(name: String) = withContext(Dispatchers.IO) {
        ProfileSnapshotSaver(this@ProfileRepository, name).save()
    }

    /** The profile switch under the name the remote-control request uses. */
    suspend fun selectPlaylist(name: String) = runOnIo(name)

    fun loadPolicy(name: String): ParentalPolicy = ParentalControl(context).loadPolicy(name)

    /** True when [profile] may use [playlistId] at all: its playlist scope and kind allow it. */
    fun isPlaylistAllowed(profile: String, playlistId: Long): Boolean {
        val kind = context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE)
            .getString("profile_$profile", "default") ?: "default"
        if (kind == "addons_only") return false
        return when (loadPolicy(profile).playlistMode) {
            "all" -> true
            "selected" -> playlistId in ProfileStore(context).loadPlaylists(profile)
            else -> false
        }
    }

    fun canUsePlaylist(playlistId: Long): Boolean = isPlaylistAllowed(getActiveProfile(), playlistId)

    /** The playlists the active profile may use, in the given order. */
    fun getVisiblePlaylists(playlists: List<PlaylistEntity>): List<PlaylistEntity> {
        val profile = getActiveProfile()
        return playlists.filter { isPlaylistAllowed(profile, it.id) }
    }

    fun filterPlaylists(playlists: List<PlaylistEntity>): List<PlaylistEntity> = getVisiblePlaylists(playlists)

    fun filterVisiblePlaylists(playlists: List<PlaylistEntity>): List<PlaylistEntity> = getVisiblePlaylists(playlists)

    /** The visible playlists, or all of them when the active profile sees none. */
    fun getVisibleOrGlobalPlaylists(playlists: List<PlaylistEntity>): List<PlaylistEntity> =
        getVisiblePlaylists(playlists).ifEmpty { playlists }

    /** Visible playlists whose live channels the active profile may watch. */
    fun getLivePlaylists(playlists: List<PlaylistEntity>): List<PlaylistEntity> {
        val profile = getActiveProfile()
        if (!loadPolicy(profile).live) return emptyList()
        val content = ProfileStore(context).loadContent(profile)
        return getVisiblePlaylists(playlists).filter { content[it.id]?.live ?: true }
    }

    /** Visible playlists whose movies and series the active profile may browse. */
    fun getVodPlaylists(playlists: List<PlaylistEntity>): List<PlaylistEntity> =
        getVisiblePlaylists(playlists).filter { isVodAllowedActive(it.id) }

    fun isVodAllowed(profile: String, playlistId: Long): Boolean {
        if (!isPlaylistAllowed(profile, playlistId)) return false
        if (!loadPolicy(profile).vod) return false
        return ProfileStore(context).loadContent(profile)[playlistId]?.vod ?: true
    }

    fun isVodAllowedActive(playlistId: Long): Boolean = isVodAllowed(getActiveProfile(), playlistId)

    /** True when the playlist's cached movie categories hold [categoryId]. */
    fun hasCategory(categoryId: String, playlistId: Long): Boolean =
        CatalogueCache(context).getVodCategories(playlistId)?.any { it.categoryId == categoryId } == true

    private fun readOrder(): List<String> {
        val raw = prefs.getString("profiles_order", null) ?: return emptyList()
        return runCatching { gson.fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type) }
            .getOrNull().orEmpty()
    }

    private fun payloadFile(name: String) = File(context.filesDir, "profile_$name.json")

    companion object {
        const val DEFAULT = "Default"

        /** 1 to 64 characters, no slashes or control characters, not blank. */
        fun isValidProfileName(name: String): Boolean =
            name.isNotBlank() && name.length in 1..64 && name.none { it == '/' || it == '\\' || it.isISOControl() }
    }
}
