package tv.mitalin.iptv.data

import android.content.Context
import android.os.SystemClock
import app.remote.TypedLinkedMap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Resolves and stores the parental policy of each profile.
 */
class ParentalControl(context: Context) {

    private val context = context
    /** Stored policies as JSON, one entry per profile. */
    private val profilePrefs =
        context.getSharedPreferences("parental_profiles", Context.MODE_PRIVATE)

    /** The parental rules in force for the current profile. */
    fun activePolicy(): ParentalPolicy =
        loadPolicy(
            this.context
                .getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default")

    /** [activePolicy] under the names other screens read it by. */
    fun getActivePolicy(): ParentalPolicy = activePolicy()

    fun currentPolicy(): ParentalPolicy = activePolicy()

    fun currentRules(): ParentalPolicy = activePolicy()

    fun activeProfile(): ParentalPolicy = activePolicy()

    fun contentPolicy(): ParentalPolicy = activePolicy()

    /** [loadPolicy] and [savePolicy] under the names other screens call them by. */
    fun policyFor(name: String): ParentalPolicy = loadPolicy(name)

    fun settingsFor(name: String): ParentalPolicy = loadPolicy(name)

    fun getSettings(name: String): ParentalPolicy = loadPolicy(name)

    fun setSettings(name: String, policy: ParentalPolicy) = savePolicy(name, policy)

    /** True when the category of the playlist is blocked in the active profile. */
    fun isBlocked(playlistId: Long, category: String): Boolean = activePolicy().blocks("$playlistId:$category")

    /** True when an item with this rating may be shown in the active profile. */
    fun isRatingAllowed(rating: String?): Boolean {
        val policy = activePolicy()
        val age = IptvSettings.ratingToAge(rating)
        // An unknown rating is shown only under "allow", or under "pin" while elapsedRealtime is
        // below lastRefreshMillis; any other value blocks it.
        if (age == null) {
            val openForUnknown = policy.unrated == "allow" ||
                (policy.unrated == "pin" && SystemClock.elapsedRealtime() < IptvSettings.lastRefreshMillis)
            if (!openForUnknown) return false
        } else {
            val limit = policy.maxAge
            // A null maxAge means no age limit.
            if (limit != null && age > limit) return false
        }
        return true
    }

    /** [isRatingAllowed] under the names the catalogue screens call it by. */
    fun allows(rating: String?): Boolean = isRatingAllowed(rating)

    fun allowsClassification(rating: String?): Boolean = isRatingAllowed(rating)

    fun allowsRating(rating: String?): Boolean = isRatingAllowed(rating)

    fun isAllowed(rating: String?): Boolean = isRatingAllowed(rating)

    /** Forgets every profile's stored policy, so each falls back to its default. */
    fun reset() {
        synchronized(policyCache) { policyCache.clear() }
        profilePrefs.edit().clear().apply()
        IptvSettings.lastRefreshMillis = 0L
    }

    fun loadPolicy(name: String): ParentalPolicy {
        val stored = profilePrefs.getString("$PREFIX$name", null)
        // Cache key: the stored JSON, or the profile's selections when nothing is stored.
        val cacheKey = if (stored != null) {
            "$name|$stored"
        } else {
            // True when the profile has no playlist selection, which leaves playlists
            // unrestricted.
            val playlists = ProfileStore(context).loadPlaylists(name).isEmpty()
            val addonsRaw = context.getSharedPreferences("profile_addons", Context.MODE_PRIVATE)
                .getString("profile_$name", null)
            val addons = (addonsRaw?.let { raw ->
                runCatching { Gson().fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type) }.getOrDefault(emptyList())
            } ?: emptyList()).isNotEmpty()
            val servers = context.getSharedPreferences("profile_servers", Context.MODE_PRIVATE)
                .getStringSet("servers_$name", emptySet())
                ?.toList()
                .orEmpty().isNotEmpty()
            "$name|<default>|$playlists|$addons|$servers"
        }
        // A cache hit returns without reading or parsing anything further.
        synchronized(policyCache) { policyCache[cacheKey] }?.let { return it }

        if (stored != null) {
            // Unparsable JSON falls through to the default policy built below.
            runCatching {
                val policy = Gson().fromJson(stored, ParentalPolicy::class.java)
                // Stored policies without these keys keep both permissions enabled.
                val legacyServers = stored.contains("\"servers\"")
                val users = stored.contains("\"canAccessSettings\"")
                policy.copy(
                    servers = if (legacyServers) policy.servers else true,
                    playlistMode = policy.playlistMode?.takeIf { it in listOf("all", "selected", "none") } ?: "all",
                    addonMode = policy.addonMode?.takeIf { it in listOf("all", "selected", "none") } ?: "all",
                    serverMode = policy.serverMode?.takeIf { it in listOf("all", "selected", "none") } ?: "all",
                    blockedGroups = policy.blockedGroups ?: emptyList(),
                    unrated = policy.unrated?.takeIf { !it.isBlank() } ?: "allow",
                    canAccessSettings = if (users) policy.canAccessSettings else true,
                )
            }.getOrNull()?.let { policy ->
                synchronized(policyCache) { policyCache[cacheKey] = policy }
                return policy
            }
        }

        // No usable stored policy: restrict to the profile's selections, if it has any.
        val playlists = ProfileStore(context).loadPlaylists(name).isEmpty()
        val addonsRaw = context.getSharedPreferences("profile_addons", Context.MODE_PRIVATE)
            .getString("profile_$name", null)
        val addons = (addonsRaw?.let { raw ->
            runCatching { Gson().fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type) }.getOrDefault(emptyList())
        } ?: emptyList()).isNotEmpty()
        val servers = context.getSharedPreferences("profile_servers", Context.MODE_PRIVATE)
            .getStringSet("servers_$name", emptySet())
            ?.toList()
            .orEmpty().isNotEmpty()
        val policy = ParentalPolicy(
            playlistMode = if (playlists) "all" else "selected",
            addonMode = if (addons) "selected" else "all",
            serverMode = if (servers) "selected" else "all",
        )
        synchronized(policyCache) { policyCache[cacheKey] = policy }
        return policy
    }

    fun savePolicy(name: String, policy: ParentalPolicy) {
        val serialized = Gson().toJson(policy)
        synchronized(policyCache) {
            // The cache is cleared before the equality check, so even an unchanged policy is
            // resolved again. The trailing "|" keeps profile "a" from clearing entries of "ab".
            policyCache.keys.removeAll { it.startsWith("$name|") }
        }
        if (profilePrefs.getString("$PREFIX$name", null) == serialized) return

        profilePrefs.edit().putString("$PREFIX$name", serialized).apply()
        val active = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
            .getString("active_profile", "Default") ?: "Default"
        // elapsedRealtime is never below 0, so this closes any open "pin" window for unrated
        // items.
        if (name == active) {
            // Makes the change take effect for the active profile immediately.
            IptvSettings.lastRefreshMillis = 0L
        }
    }

    /**
     * Held in the companion, so every instance sees a save made through any other.
     */
    companion object {
        private const val PREFIX = "profile_"
        /** Resolved policies, least recently used dropped first. */
        private val policyCache = TypedLinkedMap<String, ParentalPolicy>(32, 0.75f, true, 10)
    }
}
