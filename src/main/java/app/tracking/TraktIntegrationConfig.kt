/*
 * Holds Trakt connection settings and tokens; defaults leave it disabled.
 */
package app.tracking

data class TraktIntegrationConfig(
    val enabled: Boolean = false,
    val clientId: String = "",
    val clientSecret: String = "",
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresAtEpochMs: Long? = null,
    val username: String = "",
    val scrobbleEnabled: Boolean = true,
    val historySyncEnabled: Boolean = true,
    val connectedAt: Long? = null
) {
    /**
     * Needs enabled plus non-blank clientId and accessToken; secret, refresh token and expiry are
     * not checked.
     */
    val isConfigured: Boolean
        get() = enabled && clientId.isNotBlank() && accessToken.isNotBlank()
}
