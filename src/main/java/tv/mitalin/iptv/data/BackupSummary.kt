/*
 * Holds what was read from a backup: its format, version, scope, secret handling, profile names,
 * item counts, notes on what does not carry over, and whether it was valid.
 */
package tv.mitalin.iptv.data

data class BackupSummary(
    val format: String,
    val version: Int,
    val createdAtIso: String,
    val scope: BackupScope,
    val hasEncryptedSecrets: Boolean,
    val credentialsRedacted: Boolean,
    val profileNames: List<String>,
    val playlistCount: Int,
    val addonCount: Int,
    val serverCount: Int,
    val nonPortableNotes: List<String>,
    val valid: Boolean,
    val error: String? = null,
)
