package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import tv.mitalin.iptv.data.db.PlaylistEntity

/**
 * Per-playlist [PlaylistSettingsManager.PlaylistSettings], stored as JSON in the
 * `playlist_settings` preferences under `playlist_<id>` keys.
 *
 * Parsed settings are cached together with the JSON they were read from
 * ([settingsCache]), so repeated reads skip Gson while the stored JSON is
 * unchanged. Reads and writes are normalized the same way (update interval,
 * user agent, EPG offset, URL and host lists).
 */
class PlaylistSettingsStore(private val context: Context) {
    private val defaults = AppSettings(context)
    internal val prefs = context.getSharedPreferences("playlist_settings", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        val updateIntervalOptions = intArrayOf(6, 12, 24, 48)
        // Shared by every PlaylistSettingsStore instance, so separate instances still serialize
        // their read-modify-write cycles against each other.
        private val lock = Any()

        // A playlist's settings object is serialized to JSON once on write and cached
        // together with its deserialized form, so repeated reads avoid re-parsing the
        // (potentially large) JSON blob on every call.
        internal data class CachedSettings(
            val raw: String,
            val value: PlaylistSettingsManager.PlaylistSettings
        )
        // Keyed by playlist id and shared across instances. An entry is only used while its raw
        // JSON equals the stored string.
        internal val settingsCache = ConcurrentHashMap<Long, CachedSettings>()
    }

    fun touch(playlistId: Long) {
        // Stored in seconds, not milliseconds.
        val ts = System.currentTimeMillis() / 1000
        updateSettings(playlistId) { it.copy(lastUsedAt = ts) }
    }

    /** Trimmed user agent; empty values and the legacy app default fall back to "IPTVSmartersPro". */
    fun normalizeUserAgent(userAgent: String?): String {
        val normalized = userAgent?.trim()?.takeIf { it.isNotEmpty() && it != "Mozilla/5.0 (Linux; Android TV) Mitalin" }
            ?: "IPTVSmartersPro"
        return normalized
    }

    fun updateSettings(playlistId: Long, transform: (PlaylistSettingsManager.PlaylistSettings) -> PlaylistSettingsManager.PlaylistSettings) {
        // Load, transform and save run under one lock so concurrent updates cannot overwrite each
        // other. saveSettings takes the same lock again, which is allowed because synchronized is
        // reentrant.
        synchronized(lock) {
            val updated = transform(loadSettings(playlistId))
            saveSettings(playlistId, updated)
        }
    }

    fun updateHiddenGroups(playlistId: Long, unhide: Set<String>, hide: Set<String>) {
        synchronized(lock) {
            val current = loadSettings(playlistId)
            // Unhide is applied before hide, so an id in both sets ends up hidden.
            val newHidden = (current.hiddenGroupIds - unhide) + hide
            // Skip the write when nothing changed.
            if (newHidden == current.hiddenGroupIds) return
            saveSettings(playlistId, current.copy(hiddenGroupIds = newHidden))
        }
    }

    fun hideGroups(playlistId: Long, groupIds: Set<String>) =
        updateSettings(playlistId) { it.copy(hiddenGroupIds = it.hiddenGroupIds + groupIds) }

    fun blockGroups(playlistId: Long, groupIds: Set<String>) =
        updateSettings(playlistId) { it.copy(blockedGroupIds = it.blockedGroupIds + groupIds) }

    fun isHiddenGroup(groupId: String, playlistId: Long): Boolean =
        getSettings(playlistId).hiddenGroupIds.contains(groupId)

    fun isBlockedGroup(groupId: String, playlistId: Long): Boolean =
        getSettings(playlistId).blockedGroupIds.contains(groupId)

    fun getHiddenGroupIds(playlistId: Long): Set<String> =
        getSettings(playlistId).hiddenGroupIds

    fun getBlockedGroupIds(playlistId: Long): Set<String> =
        getSettings(playlistId).blockedGroupIds

    fun getSettings(playlistId: Long): PlaylistSettingsManager.PlaylistSettings = synchronized(lock) {
        val settings = loadSettings(playlistId)
        // The stored fallback is swapped for the app-wide default user agent only in the returned
        // copy. loadSettings and updateSettings still see and persist "IPTVSmartersPro".
        if (settings.userAgent == "IPTVSmartersPro") {
            val defaultUa = defaults.getDefaultUserAgent()
            if (defaultUa.isNotBlank()) settings.copy(userAgent = defaultUa) else settings
        } else settings
    }

    fun loadSettings(playlistId: Long): PlaylistSettingsManager.PlaylistSettings {
        val raw = prefs.getString("playlist_$playlistId", null)
            ?: return PlaylistSettingsManager.PlaylistSettings()
        // Reuse the parsed settings while the stored JSON is unchanged.
        settingsCache[playlistId]?.takeIf { it.raw == raw }?.let { return it.value }
        val settings = try {
            val parsed = gson.fromJson(raw, PlaylistSettingsManager.PlaylistSettings::class.java)
                ?: PlaylistSettingsManager.PlaylistSettings()
            parsed.copy(
                updateIntervalHours = IptvSettings.nearestUpdateInterval(parsed.updateIntervalHours),
                updateOnAppStart = if (parsed.updateOnAppStartConfigured) parsed.updateOnAppStart else false,
                userAgent = normalizeUserAgent(parsed.userAgent),
                epgOffsetHours = parsed.epgOffsetHours.coerceIn(-3, 3),
                additionalEpgUrls = parsed.additionalEpgUrls.filter { it.isNotBlank() }.distinct(),
                backupHosts = parsed.backupHosts.filter { it.isNotBlank() }.distinct(),
                hiddenGroupIds = parsed.hiddenGroupIds.toSet(),
                blockedGroupIds = parsed.blockedGroupIds.toSet()
            )
        } catch (e: Exception) {
            PlaylistSettingsManager.PlaylistSettings()
        }
        // A parse failure also caches the defaults against that raw string, so a corrupt blob is
        // not re-parsed until it is overwritten.
        settingsCache[playlistId] = CachedSettings(raw = raw, value = settings)
        return settings
    }

    fun saveSettings(playlistId: Long, settings: PlaylistSettingsManager.PlaylistSettings) {
        synchronized(lock) {
            val normalized = settings.copy(
                updateIntervalHours = IptvSettings.nearestUpdateInterval(settings.updateIntervalHours),
                userAgent = normalizeUserAgent(settings.userAgent),
                epgOffsetHours = settings.epgOffsetHours.coerceIn(-3, 3),
                additionalEpgUrls = settings.additionalEpgUrls
                    .map { it.trim() }.filter { it.isNotEmpty() }.distinct(),
                backupHosts = settings.backupHosts
                    .map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }.distinct()
            )
            // Keep the written JSON with its parsed form so loadSettings() can skip Gson.
            val json = gson.toJson(normalized)
            prefs.edit().putString("playlist_$playlistId", json).apply()
            // The cached raw is exactly the written JSON, so the next loadSettings hits the cache
            // without parsing.
            settingsCache[playlistId] = CachedSettings(raw = json, value = normalized)
        }
    }

    fun setGroupFlag(playlistId: Long, groupId: String, isUnsorted: Boolean) =
        updateSettings(playlistId) {
            // Only true flags are stored; clearing a flag removes the entry.
            val newFlags = if (isUnsorted) it.groupFlags + (groupId to true)
                          else it.groupFlags - groupId
            it.copy(groupFlags = newFlags)
        }

    fun sortPlaylists(playlists: List<PlaylistEntity>): List<PlaylistEntity> {
        val mode = prefs.getInt("playlist_sort_mode", 0)
        // Any mode other than 1–3 uses the profile source order.
        return when (mode) {
            1 -> playlists.sortedBy { it.label }
            2 -> playlists.sortedByDescending { it.label }
            3 -> playlists.sortedWith(compareBy({ it.sortOrder }, { it.id }))
            else -> {
                // Mode 0: order by the active profile's saved source order, if there is one
                val profile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                    .getString("active_profile", "Default") ?: "Default"
                val sourceOrder = ProfileSourceOrderStore(context).loadList(profile, "playlists")
                if (sourceOrder.isNotEmpty()) {
                    val orderIndex = sourceOrder.mapIndexed { index, entry -> entry to index }
                        .toMap()
                    playlists.sortedWith(compareBy(
                        { orderIndex[it.id.toString()] ?: Int.MAX_VALUE },
                        { it.id }
                    ))
                } else {
                    playlists.sortedBy { it.id }
                }
            }
        }
    }

    fun setUserAgent(userAgent: String?, playlistId: Long) = updateSettings(playlistId) { it.copy(userAgent = userAgent.orEmpty()) }

    fun importSettings(settingsMap: Map<String, PlaylistSettingsManager.PlaylistSettings>?) {
        (settingsMap ?: emptyMap()).forEach { (idStr, settings) ->
            idStr.toLongOrNull()?.let { saveSettings(it, settings) }
        }
    }

    fun mapPlaylistsById(playlistIds: List<Long>): Map<String, PlaylistSettingsManager.PlaylistSettings> =
        playlistIds.associate { it.toString() to getSettings(it) }

    fun getStreamExtension(playlistId: Long, supportsHls: Boolean): String {
        // 1 and 2 force a format; any other value picks m3u8 only when HLS is supported.
        return when (getSettings(playlistId).streamFormat) {
            1 -> "m3u8"
            2 -> "ts"
            else -> if (supportsHls) "m3u8" else "ts"
        }
    }
}
