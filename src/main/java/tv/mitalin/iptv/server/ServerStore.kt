/*
 * Keeps the media server list as one JSON array in shared preferences, encrypting each access
 * token when writing and decrypting it when reading. Every change follows the same path: list()
 * parses and decrypts the whole array, the change is applied to that in-memory copy, and saveAll()
 * rewrites the array with each order set to its position. Construction first runs a one-time
 * migration that folds older per-profile preference files into the global array. visibleServers()
 * narrows the list using the profile's parental policy, its selected ids and its saved source
 * order, and the companion normalizes typed base URLs and decides whether a host is local.
 */
package tv.mitalin.iptv.server

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.UUID
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.ProfileServersStore
import tv.mitalin.iptv.data.ProfileSourceOrderStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.SortOrderComparator

/**
 * Preference-backed store for configured media servers. Tokens are encrypted at rest.
 */
class ServerStore(private val context: Context) {

    /**
     * The migration runs inside the constructor, so every new ServerStore checks the flag, and
     * after the first run it costs only one boolean read.
     */
    init {
        migratePerProfileStoresIfNeeded()
    }

    /**
     * One-time migration: merges servers stored per profile in
     * "media_servers_store_<profile.hashCode()>" files (deduped by id) into the
     * global list and clears the old files.
     */
    private fun migratePerProfileStoresIfNeeded() {
        val globalPrefs = context.getSharedPreferences(PREFS_GLOBAL, Context.MODE_PRIVATE)
        if (globalPrefs.getBoolean("migrated_per_profile_servers", false)) return
        // Merging starts from the current global list, so existing servers keep their positions,
        // and an id already present globally wins over any per-profile copy.
        val merged = list().toMutableList()
        val knownIds = merged.map { it.id }.toMutableSet()
        val profiles = ProfileRepository(context).getProfiles()
        for (profile in profiles) {
            // The "Default" profile is skipped in any letter case. Other files are found by the
            // String.hashCode of the profile name.
            if (profile.equals("Default", ignoreCase = true)) continue
            val file = context.getSharedPreferences(
                "media_servers_store_${profile.hashCode()}",
                Context.MODE_PRIVATE
            )
            val json = file.getString(KEY_SERVERS, null)
            if (!json.isNullOrBlank()) {
                // A malformed array stops that file's remaining entries. Entries merged before the
                // failure stay in merged, and the file is still cleared below.
                runCatching {
                    val array = JSONArray(json)
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
                        // The first copy of an id wins. Because knownIds grows at each merge, a
                        // server found in several profiles is added once.
                        if (id in knownIds) continue
                        val type = ServerType.fromId(item.optString("type"))
                        val baseUrl = item.optString("baseUrl").trimEnd('/')
                        val token = SecureStringStore.decrypt(context, item.optString("accessToken"))
                        // Unlike list(), migration drops entries whose token decrypts to blank.
                        if (baseUrl.isBlank() || token.isBlank()) continue
                        // Migrated entries go after everything merged so far: with two global
                        // servers, the first migrated one gets order 2. Libraries and candidate
                        // URLs are not carried over.
                        merged += MediaServerConfig(
                            id = id,
                            type = type,
                            name = item.optString("name").ifBlank { type.displayName },
                            baseUrl = baseUrl,
                            accessToken = token,
                            userId = item.optString("userId", ""),
                            username = item.optString("username", ""),
                            machineIdentifier = item.optString("machineIdentifier", ""),
                            enabled = item.optBoolean("enabled", true),
                            order = merged.size,
                            addedAt = item.optLong("addedAt", 0L)
                        )
                        knownIds += id
                    }
                }
                // Clearing happens only for non-blank content, and it happens even when parsing
                // threw.
                file.edit().clear().apply()
            }
        }
        // The flag is set whether or not anything was merged, so the migration never repeats.
        if (merged.isNotEmpty()) saveAll(merged)
        globalPrefs.edit().putBoolean("migrated_per_profile_servers", true).apply()
    }

    private fun prefs() =
        context.getSharedPreferences(PREFS_GLOBAL, Context.MODE_PRIVATE)

    /** Enabled servers visible to the given (or active) profile given its parental
     * Servers mode and per-profile server selection. */
    fun visibleServers(
        profileName: String = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
            .getString("active_profile", "Default")
            ?: "Default"
    ): List<MediaServerConfig> {
        val all = list().filter { it.enabled }
        val policy = ParentalControl(context).loadPolicy(profileName)
        val mode = policy.serverMode
        // Mode "none", a policy with servers off, or any unrecognized mode (via the else branch)
        // yields an empty list.
        if (mode == "none" || !policy.servers) return emptyList()
        val selected = context.getSharedPreferences("profile_servers", Context.MODE_PRIVATE)
            .getStringSet("servers_$profileName", emptySet()).orEmpty()
        // Apply the per-profile source order.
        val ordered = ProfileSourceOrderStore(context).loadList(profileName, "servers")
        // Maps each id in the profile's saved order to its position; for example, [b, a] gives b→0
        // and a→1. The comparator receives a new LinkedHashMap holding these entries.
        val rank = ordered.withIndex().associate { it.value to it.index }
        val list = when (mode) {
            "all" -> all
            "selected" -> all.filter { it.id in selected }
            else -> emptyList()
        }
        return list.sortedWith(SortOrderComparator(LinkedHashMap(rank), 1))
    }

    fun list(): List<MediaServerConfig> {
        // A missing key means no servers have been stored yet.
        val json = prefs().getString(KEY_SERVERS, null) ?: return emptyList()
        // Any exception while parsing discards the whole list, and an empty list is returned.
        return runCatching {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
                    val stored = item.optString("accessToken")
                    // Example: a stored "enc:…" value that still starts with "enc:" after
                    // decryption is treated as corrupted. The server is kept with a blank token,
                    // and saveAll later writes the stored ciphertext back.
                    val decrypted = SecureStringStore.decrypt(context, stored).trim()
                    // A token that still looks encrypted after decryption could not be read; keep the server without it.
                    val corrupted = stored.startsWith("enc:") && decrypted.startsWith("enc:")
                    val token = if (corrupted) "" else decrypted
                    // A token that is blank but not corrupted means the entry was never usable, so
                    // it is skipped.
                    if (token.isBlank() && !corrupted) continue
                    val baseUrl = item.optString("baseUrl").trimEnd('/')
                    if (baseUrl.isBlank()) continue
                    val type = ServerType.fromId(item.optString("type"))
                    val libraries = buildList {
                        val libs = item.optJSONArray("libraries")
                        if (libs != null) {
                            for (libraryIndex in 0 until libs.length()) {
                                val section = libs.optJSONObject(libraryIndex) ?: continue
                                val sectionId = section.optString("id")
                                val sectionName = section.optString("name")
                                // Sections without a type default to "movie", and sections with a
                                // blank id or name are left out.
                                val sectionType = section.optString("type", "movie")
                                if (sectionId.isNotBlank() && sectionName.isNotBlank()) {
                                    add(ServerLibrarySection(sectionId, sectionName, sectionType))
                                }
                            }
                        }
                    }
                    // Entries are trimmed and stripped of trailing slashes. They are then
                    // deduplicated, and an empty result becomes null.
                    val candidateUrls = buildList<String> {
                        val candidates = item.optJSONArray("candidateUrls")
                        if (candidates != null) {
                            for (candidateIndex in 0 until candidates.length()) {
                                val candidate = candidates.optString(candidateIndex).trim().trimEnd('/')
                                if (candidate.isNotBlank()) add(candidate)
                            }
                        }
                    }
                    // A missing order falls back to the array index. sortedBy is stable, so equal
                    // orders keep their array sequence.
                    add(
                        MediaServerConfig(
                            id = id,
                            type = type,
                            name = item.optString("name").ifBlank { type.displayName },
                            baseUrl = baseUrl,
                            accessToken = token,
                            userId = item.optString("userId", ""),
                            username = item.optString("username", ""),
                            machineIdentifier = item.optString("machineIdentifier", ""),
                            enabled = item.optBoolean("enabled", true),
                            order = item.optInt("order", index),
                            addedAt = item.optLong("addedAt", 0L),
                            libraries = libraries,
                            candidateUrls = candidateUrls.distinct().takeIf { it.isNotEmpty() }
                        )
                    )
                }
            }.sortedBy { it.order }
        }.getOrElse { emptyList() }
    }

    fun getById(serverId: String): MediaServerConfig? = list().find { it.id == serverId }

    /**
     * Matches an existing entry by any one of three rules: the same id; the same type and the same
     * non-blank machineIdentifier, ignoring case; or the same type, the same baseUrl ignoring case
     * and a trailing slash on the incoming URL, and an equal userId.
     */
    fun addOrUpdate(config: MediaServerConfig): MediaServerConfig {
        val servers = list().toMutableList()
        val existingIndex = servers.indexOfFirst {
            it.id == config.id ||
                (it.type == config.type && config.machineIdentifier.isNotBlank() && it.machineIdentifier.equals(config.machineIdentifier, ignoreCase = true)) ||
                (it.type == config.type && it.baseUrl.equals(config.baseUrl.trimEnd('/'), ignoreCase = true) && it.userId == config.userId)
        }
        val saved = if (existingIndex >= 0) {
            val existing = servers[existingIndex]
            // An update keeps the stored id and order. It replaces libraries only with a non-empty
            // list, and puts the incoming candidate URLs before the existing ones, deduplicated
            // and capped at 16.
            config.copy(
                id = existing.id,
                order = existing.order,
                libraries = if (config.libraries.isNotEmpty()) config.libraries else existing.libraries,
                candidateUrls = (config.safeCandidateUrls + existing.safeCandidateUrls).distinct().take(16).takeIf { it.isNotEmpty() }
            ).also { servers[existingIndex] = it }
        } else {
            // A blank id is replaced with the first 10 hex characters of a random UUID. Setting
            // order to servers.size appends the server at the end.
            val id = config.id.ifBlank { UUID.randomUUID().toString().replace("-", "").take(10) }
            config.copy(id = id, order = servers.size).also { servers += it }
        }
        saveAll(servers)
        // Auto-select the newly added server for the active profile when the
        // profile uses the "selected" server mode.
        val profilePrefs = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        val profile = profilePrefs.getString("active_profile", "Default") ?: "Default"
        val policy = ParentalControl(context).loadPolicy(profile)
        // This uses the active profile, not any profile of the caller. It also runs on updates,
        // but it writes only when the id is missing from the selection.
        if (policy.serverMode == "selected") {
            val store = ProfileServersStore(context)
            val selected = store.loadServerIds(profile)
            if (saved.id !in selected) {
                store.saveServerIds(profile, selected + saved.id)
            }
        }
        return saved
    }

    fun remove(serverId: String) {
        // An unknown id rewrites the list unchanged. After a removal, saveAll renumbers the
        // remaining orders without gaps.
        saveAll(list().filterNot { it.id == serverId })
    }

    fun setEnabled(serverId: String, enabled: Boolean) {
        saveAll(list().map { if (it.id == serverId) it.copy(enabled = enabled) else it })
    }

    fun updateBaseUrl(serverId: String, newBaseUrl: String): Boolean {
        // Only whitespace and trailing slashes are removed; no scheme is added, unlike
        // normalizeBaseUrl.
        val normalized = newBaseUrl.trim().trimEnd('/')
        if (normalized.isBlank()) return false

        val servers = list().toMutableList()
        val index = servers.indexOfFirst { it.id == serverId }
        if (index < 0) return false

        val server = servers[index]
        // Because the comparison ignores case, a change that only alters letter case is not saved
        // and returns false.
        if (server.baseUrl.equals(normalized, ignoreCase = true)) return false

        val updated = server.copy(
            baseUrl = normalized,
            candidateUrls = (
                listOf(normalized) +
                    server.safeCandidateUrls +
                    server.baseUrl
                )
                .map { it.trim().trimEnd('/') }
                .filter { it.isNotBlank() }
                .distinct()
                .take(16)
        )
        servers[index] = updated
        saveAll(servers)
        return true
    }

    fun updateLibraries(serverId: String, libraries: List<ServerLibrarySection>): Boolean {
        // An empty section list never replaces the stored sections.
        if (libraries.isEmpty()) return false
        val servers = list().toMutableList()
        val index = servers.indexOfFirst { it.id == serverId }
        if (index < 0) return false
        // List equality compares the sections element by element, so an identical refresh skips
        // the write and returns false.
        if (servers[index].libraries == libraries) return false
        servers[index] = servers[index].copy(libraries = libraries)
        saveAll(servers)
        return true
    }

    fun move(serverId: String, delta: Int) {
        val servers = list().toMutableList()
        val index = servers.indexOfFirst { it.id == serverId }
        if (index < 0) return
        // The delta is clamped to the list bounds. With three servers, moving index 2 by +5 stays
        // at 2 and does nothing.
        val newIndex = (index + delta).coerceIn(0, servers.lastIndex)
        if (newIndex == index) return
        // Moving [a, b, c] with a at delta 1: removal leaves [b, c], and inserting at 1 gives [b,
        // a, c].
        servers.add(newIndex, servers.removeAt(index))
        saveAll(servers)
    }

    fun saveAll(servers: List<MediaServerConfig>) {
        // Stored tokens that list() could not decrypt, by server id. A server that list() kept
        // without one gets it back as stored; a blank token would drop the server.
        val unreadable = runCatching { JSONArray(prefs().getString(KEY_SERVERS, null) ?: "[]") }.getOrElse { JSONArray() }.let { old ->
            (0 until old.length()).mapNotNull { old.optJSONObject(it) }.associate { it.optString("id") to it.optString("accessToken") }
        }.filterValues { it.startsWith("enc:") && SecureStringStore.decrypt(context, it).trim().startsWith("enc:") }
        val array = JSONArray()
        servers.forEachIndexed { index, server ->
            array.put(
                JSONObject().apply {
                    put("id", server.id)
                    put("type", server.type.id)
                    put("name", server.name)
                    put("baseUrl", server.baseUrl.trimEnd('/'))
                    // The old ciphertext is reused only when the in-memory token is blank and the
                    // stored one was unreadable. Any other token, including a newly entered one,
                    // is encrypted again.
                    put("accessToken", unreadable[server.id]?.takeIf { server.accessToken.isBlank() } ?: SecureStringStore.encrypt(context, server.accessToken))
                    put("userId", server.userId)
                    put("username", server.username)
                    put("machineIdentifier", server.machineIdentifier)
                    put("enabled", server.enabled)
                    // Order is written as the list position, not server.order, which is how move()
                    // and remove() take effect.
                    put("order", index)
                    put("addedAt", server.addedAt)
                    if (server.libraries.isNotEmpty()) {
                        put("libraries", JSONArray().apply {
                            server.libraries.forEach { library ->
                                put(JSONObject().apply {
                                    put("id", library.id)
                                    put("name", library.name)
                                    put("type", library.type)
                                })
                            }
                        })
                    }
                    if (server.safeCandidateUrls.isNotEmpty()) {
                        put("candidateUrls", JSONArray().apply {
                            server.safeCandidateUrls.forEach { url -> put(url) }
                        })
                    }
                }
            )
        }
        // apply() writes asynchronously. A list() call afterwards in the same process still sees
        // the new value.
        prefs().edit().putString(KEY_SERVERS, array.toString()).apply()
    }

    companion object {
        /**
         * Per-profile files from before the migration use this name as their prefix.
         */
        private const val PREFS_GLOBAL = "media_servers_store"
        private const val KEY_SERVERS = "servers_json"

        /**
         * Normalizes a user-typed base URL: adds a scheme if missing, strips a trailing
         * "/web", drops trailing slashes and query fragments. Returns e.g.
         * "http://host:32400".
         */
        fun normalizeBaseUrl(raw: String, defaultPort: Int): String {
            var url = raw.trim()
            if (url.isEmpty()) return ""
            if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
                url = "http://$url"
            }
            return runCatching {
                val uri = URI(url)
                val scheme = (uri.scheme ?: "http").lowercase()
                // When URI finds no host, the prefixed URL is returned with only its trailing
                // slashes removed.
                val host = uri.host ?: return@runCatching url.trimEnd('/')
                var path = uri.rawPath ?: ""
                // Removes a trailing "/web" segment and everything after it, so
                // "/jellyfin/web/index.html" becomes "/jellyfin".
                path = path.replace(Regex("/web(?:/.*)?$", RegexOption.IGNORE_CASE), "")
                path = path.trimEnd('/')
                if (path == "/") path = ""
                val port = when {
                    uri.port > 0 -> uri.port
                    defaultPort > 0 && scheme == "http" && isLocalHost(host) -> defaultPort
                    else -> -1
                }
                // A host containing colons is wrapped in brackets unless it already starts with
                // one, so IPv6 literals stay valid in the URL.
                val hostPart = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
                buildString {
                    append(scheme).append("://").append(hostPart)
                    if (port > 0) append(':').append(port)
                    append(path)
                }
            }.getOrElse {
                // If parsing throws, only "/web" stripping and slash trimming are applied to the
                // prefixed URL.
                url.replace(Regex("/web(?:/.*)?$", RegexOption.IGNORE_CASE), "").trimEnd('/')
            }
        }

        internal fun isLocalHost(host: String): Boolean {
            // Brackets are stripped so "[::1]" matches "::1".
            val normalized = host.trim().lowercase().trim('[', ']')
            if (normalized.isEmpty()) return false
            // Any name without a dot counts as local, such as "nas", and so does an IPv6 literal
            // like "fe80::1".
            return normalized == "localhost" ||
                normalized == "::1" ||
                normalized.endsWith(".local") ||
                normalized.endsWith(".lan") ||
                normalized.endsWith(".home") ||
                normalized.endsWith(".internal") ||
                !normalized.contains('.') ||
                normalized.split('.').let { parts ->
                    parts.size == 4 && parts.all { part ->
                        val value = part.toIntOrNull() ?: return@let false
                        value in 0..255
                    } && run {
                        val first = parts[0].toInt()
                        val second = parts[1].toInt()
                        first == 10 ||
                            first == 127 ||
                            (first == 192 && second == 168) ||
                            (first == 172 && second in 16..31) ||
                            (first == 100 && second in 64..127) ||
                            (first == 169 && second == 254)
                    }
                }
        }
    }
}
