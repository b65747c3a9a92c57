/*
 * Holds a profile's MDBList settings, which default to off with a blank key and every feature flag
 * on.
 */
package app.tracking

data class MdbListIntegrationConfig(
    val enabled: Boolean = false,
    val apiKey: String = "",
    val username: String = "",
    val ratingsEnabled: Boolean = true,
    val scrobbleEnabled: Boolean = true,
    val historySyncEnabled: Boolean = true,
    val connectedAt: Long? = null,
) {
    /**
     * Needs both the switch and a non-blank key; the feature flags play no part.
     */
    val isConfigured: Boolean get() = enabled && apiKey.isNotBlank()
}
