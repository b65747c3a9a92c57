/*
 * Holds an account's status, expiry, connection limit, trial flag, and its channel and category
 * counts. Equality comes from the data class over these seven fields, while toString and hashCode
 * also account for VOD and series counts that are fixed at zero.
 */
package tv.mitalin.iptv.data

data class AccountSummary(
    val status: String,
    val expDate: String,
    val maxConnections: Int,
    val isTrial: Boolean,
    val channelCount: Int,
    val vodCategoriesCount: Int,
    val seriesCategoriesCount: Int
) {
    // VOD and series counts are not tracked and always read as zero
    override fun toString(): String =
        "AccountSummary(status=$status, expDate=$expDate, maxConnections=$maxConnections, isTrial=$isTrial, " +
            "channelCount=$channelCount, vodCount=0, seriesCount=0, vodCategoriesCount=$vodCategoriesCount, " +
            "seriesCategoriesCount=$seriesCategoriesCount)"

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = result * 31 + expDate.hashCode()
        result = result * 31 + maxConnections
        result = result * 31 + isTrial.hashCode()
        result = result * 31 + channelCount
        // These two steps fold in the VOD and series counts as zero, so the hash keeps their slots
        // without reading any field.
        result = result * 31
        result = result * 31
        result = result * 31 + vodCategoriesCount
        result = result * 31 + seriesCategoriesCount
        return result
    }
}
