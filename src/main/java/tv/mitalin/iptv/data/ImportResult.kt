/*
 * Carries the outcome and per-category counts of an import.
 */
package tv.mitalin.iptv.data

data class ImportResult(
    val success: Boolean,
    val playlistsImported: Int,
    val epgSourcesImported: Int,
    val hiddenGroupsImported: Int,
    val favouritesImported: Int,
    val hiddenChannelsImported: Int,
    val customGroupsImported: Int,
    val message: String
) {
    /**
     * Builds a failed result with zero counts and only a message.
     */
    constructor(message: String) : this(
        false, 0, 0, 0, 0, 0, 0, message
    )
}
