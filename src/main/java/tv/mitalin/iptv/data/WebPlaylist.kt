/*
 * Describes one playlist from the account configuration. Identity fields default to empty strings,
 * while EPG, catalogue and live or VOD settings are nullable, so an absent setting reads as null.
 */
package tv.mitalin.iptv.data

data class WebPlaylist(
    val credentialVersion: String? = null,
    val lastRefreshedAt: Long? = null,
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val sourceLabel: String = "",
    val epgSourceId: String? = null,
    val epgSourceIds: List<String>? = null,
    val stalkerExternalPrimary: Boolean? = null,
    val providerEpgDiscovered: Boolean? = null,
    val channelIds: List<String>? = null,
    val catalogueMode: String? = null,
    val cataloguePending: Boolean? = null,
    val lastError: String? = null,
    val includeLive: Boolean? = null,
    val includeVod: Boolean? = null,
)
