/*
 * Pairs a raw string with a PlaylistSettings value kept alongside it.
 */
package tv.mitalin.iptv.data

data class CachedSettings2(
    val raw: String,
    val value: PlaylistSettingsManager.PlaylistSettings,
)
