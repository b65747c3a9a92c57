package app.server.browse

import tv.mitalin.iptv.server.MediaServerConfig

/** Builds a key from a server config's id, enabled flag, order, base URL and token hash. */
object ServerConfigKeyFunction : Function1<MediaServerConfig, String> {
    /**
     * A change in id, enabled, order or baseUrl always changes the key. The token appears only as
     * its hashCode.
     */
    override fun invoke(srv: MediaServerConfig): String =
        "${srv.id}:${srv.enabled}:${srv.order}:${srv.baseUrl}:${srv.accessToken.hashCode()}"
}
