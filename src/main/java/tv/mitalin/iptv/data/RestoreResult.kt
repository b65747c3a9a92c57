/*
 * Outcome of a restore: a flag and message, an optional summary, per-kind counts defaulting to
 * zero, and warnings.
 */
package tv.mitalin.iptv.data

data class RestoreResult(
    val success: Boolean,
    val message: String,
    val summary: BackupSummary? = null,
    val profilesRestored: Int = 0,
    val playlistsRestored: Int = 0,
    val addonsRestored: Int = 0,
    val serversRestored: Int = 0,
    val nonPortableWarnings: List<String> = emptyList()
)
