/*
 * Carries one media server entry from the account configuration and turns it into this device's
 * MediaServerConfig. Conversion fills gaps: null strings become empty, enabled becomes true, order
 * becomes 0, and libraries become ServerLibrarySection items.
 */
package tv.mitalin.iptv.data

/**
 * Every field has a default, so an entry missing any field can still be built. candidateUrls is
 * passed on as null, unlike libraries, which become an empty list.
 */
data class WebMediaServer(
    val id: String = "",
    val type: String = "",
    val name: String = "",
    val baseUrl: String = "",
    val accessToken: String = "",
    val userId: String? = null,
    val username: String? = null,
    val machineIdentifier: String? = null,
    val enabled: Boolean? = true,
    val order: Int? = 0,
    val libraries: List<WebServerLibrary>? = null,
    val candidateUrls: List<String>? = null,
)

/** This device's form of a server from the account configuration. */
fun WebMediaServer.toMediaServerConfig() = tv.mitalin.iptv.server.MediaServerConfig(
    id = id,
    type = tv.mitalin.iptv.server.ServerType.fromId(type),
    name = name,
    baseUrl = baseUrl,
    accessToken = accessToken,
    userId = userId.orEmpty(),
    username = username.orEmpty(),
    machineIdentifier = machineIdentifier.orEmpty(),
    enabled = enabled ?: true,
    order = order ?: 0,
    libraries = libraries.orEmpty().map { tv.mitalin.iptv.server.ServerLibrarySection(it.id, it.name, it.type) },
    candidateUrls = candidateUrls,
)
