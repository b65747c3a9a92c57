/*
 * Callable wrapper that forwards to the server repository's catalog discovery.
 */
package app.addon.ui

import tv.mitalin.iptv.server.ServerRepository

internal class DiscoverCatalogsRef(
    private val receiver: ServerRepository,
) {
    suspend operator fun invoke() = this.receiver.discoverCatalogs()
}
