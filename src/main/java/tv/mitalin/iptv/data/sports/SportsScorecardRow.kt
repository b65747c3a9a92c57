/*
 * Holds one scorecard line: a player, an optional subtitle and the column values.
 */
package tv.mitalin.iptv.data.sports

data class SportsScorecardRow(
    val player: String,
    val subtitle: String = "",
    val values: List<String> = emptyList(),
)
