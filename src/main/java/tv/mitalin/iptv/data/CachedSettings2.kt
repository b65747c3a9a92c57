package tv.mitalin.iptv.data

/**
 * Keeps the raw string alongside its parsed PlaylistSettings value.
 */
data class CachedSettings(
    val raw: String,
    val value: PlaylistSettingsManager.PlaylistSettings,
)
