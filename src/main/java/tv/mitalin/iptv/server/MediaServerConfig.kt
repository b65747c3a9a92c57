/*
 * Holds one media server's connection settings, and exposes its alternate URLs in normalized form.
 */
package tv.mitalin.iptv.server

data class MediaServerConfig(
    val id: String,
    val type: ServerType,
    val name: String,
    val baseUrl: String,
    val accessToken: String,
    val userId: String = "",
    val username: String = "",
    val machineIdentifier: String = "",
    val enabled: Boolean = true,
    val order: Int = 0,
    val addedAt: Long = System.currentTimeMillis(),
    val libraries: List<ServerLibrarySection> = emptyList(),
    val candidateUrls: List<String>? = null,
){
    val safeCandidateUrls: List<String>
        get() = (candidateUrls ?: emptyList())
            .asSequence()
            .map { it.trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
}
