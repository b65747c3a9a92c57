/*
 * Pairs a raw settings string with a GroupSettingsManager.GroupSettings value.
 */
package tv.mitalin.iptv.data

data class CachedSettings(
    val raw: String,
    val value: GroupSettingsManager.GroupSettings
)
