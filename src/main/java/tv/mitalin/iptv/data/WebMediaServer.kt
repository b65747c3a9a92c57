package tv.mitalin.iptv.data

/**
 * Defaults allow a no-argument build; enabled and order are nullable despite their defaults.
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
