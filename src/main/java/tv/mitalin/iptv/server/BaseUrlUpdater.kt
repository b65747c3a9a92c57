package tv.mitalin.iptv.server

/** Persists a working base URL for a server in the store. */
private class BaseUrlUpdater(
    private val store: ServerStore,
) : (String, String) -> Unit {
    /**
     * A function type, so it can be passed wherever a (serverId, newUrl) callback is expected.
     */
    override fun invoke(serverId: String, newUrl: String) {
        store.updateBaseUrl(serverId, newUrl)
    }
}
