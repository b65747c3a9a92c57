/*
 * Holds a backup's secret string maps; addons may be null.
 */
package tv.mitalin.iptv.data

data class BackupSecretsBundle(
    val playlistPasswords: Map<String, String>,
    val serverTokens: Map<String, String>,
    val profileIntegrations: Map<String, String>,
    val addons: Map<String, String>? = null
)
