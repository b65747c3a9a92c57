/*
 * Holds an EPG source's settings and status as one immutable value; updates go through copy.
 */
package tv.mitalin.iptv.data

/**
 * Defaults on every property allow a no-argument constructor call.
 */
data class WebEpgSource(
    val manualUrl: Boolean = false,
    val id: String = "",
    val name: String = "",
    val url: String = "",
    val channelCount: Int? = null,
    val programmeCount: Int? = null,
    val channels: List<String> = emptyList(),
    val providerPlaylistId: String? = null,
    val providerIndex: Int? = null,
    val offset: Int = 0,
    val lastUpdated: String? = null,
    val lastError: String? = null,
)
