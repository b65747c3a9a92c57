/*
 * Counts and status text for a playlist preview. Only channels is required, and every other field
 * defaults to zero, empty text or null.
 */
package app.settings

import tv.mitalin.iptv.data.ParseResult

data class PreviewSummary(
    val channels: Int,
    val movies: Int = 0,
    val series: Int = 0,
    val vodCategories: Int = 0,
    val seriesCategories: Int = 0,
    val expiry: String = "",
    val status: String = "",
    val parsed: ParseResult? = null
) {
    /**
     * Prints all eight fields under the name Preview.
     */
    override fun toString(): String =
        "Preview(channels=$channels, movies=$movies, series=$series, vodCategories=$vodCategories, " +
            "seriesCategories=$seriesCategories, expiry=$expiry, status=$status, parsed=$parsed)"
}
