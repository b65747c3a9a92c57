/*
 * Groups scorecard rows under a title, with an optional summary and column headers.
 */
package tv.mitalin.iptv.data.sports

data class SportsScorecardTable(
    val title: String,
    val summary: String = "",
    val columns: List<String> = emptyList(),
    val rows: List<SportsScorecardRow> = emptyList(),
)
