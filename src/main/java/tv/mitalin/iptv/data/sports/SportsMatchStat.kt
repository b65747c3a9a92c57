/*
 * Pairs a stat label with home and away text values; homeRatio defaults to 0.5f.
 */
package tv.mitalin.iptv.data.sports

data class SportsMatchStat(
    val label: String,
    val homeValue: String,
    val awayValue: String,
    val homeRatio: Float = 0.5f
)
