package app.tracking

data class SimklIntegrationConfig(
    val enabled: Boolean = false,
    val clientId: String = "",
    val accessToken: String = "",
    val username: String = "",
    val accountId: Long? = null,
    val scrobbleEnabled: Boolean = true,
    val historySyncEnabled: Boolean = true,
    val connectedAt: Long? = null,
) {
    /**
     * Simkl signs in by device code, so an enabled config with an access token is connected; the
     * client id is the app's own and is not checked.
     */
    val isConnected: Boolean get() = enabled && accessToken.isNotBlank()
}
