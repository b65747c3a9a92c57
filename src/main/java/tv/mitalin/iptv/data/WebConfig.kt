/*
 * Describes one full configuration as lists of profiles, playlists, channels, EPG data, addons and
 * media servers, each empty by default.
 */
package tv.mitalin.iptv.data

data class WebConfig(
    val version: Int = 1,
    val profiles: List<WebProfile> = emptyList(),
    val playlists: List<WebPlaylist> = emptyList(),
    val groups: List<WebGroup> = emptyList(),
    val channels: List<WebChannel> = emptyList(),
    val epgSources: List<WebEpgSource> = emptyList(),
    val epgAssignments: List<WebEpgAssignment> = emptyList(),
    val deletedEpgSourceIds: List<String> = emptyList(),
    val addons: List<WebAddon> = emptyList(),
    val mediaServers: List<WebMediaServer> = emptyList(),
    val parentalPinVersion: String? = null,
    val parentalPinVerifier: WebPinVerifier? = null
) {
    /**
     * This is a body property, so equals, hashCode and copy ignore it, and its backing field is
     * marked JVM-transient.
     */
    @Transient
    var serverRevision: String? = null
}
