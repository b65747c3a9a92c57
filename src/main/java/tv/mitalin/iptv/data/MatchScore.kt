/*
 * Orders match results by band, then distance, then position, then length, each ascending, so a
 * lower band always ranks first whatever the other fields hold.
 */
package tv.mitalin.iptv.data

data class MatchScore(
    val band: Int,
    val distance: Int,
    val position: Int,
    val length: Int
) : Comparable<MatchScore> {

    fun compareScores(other: MatchScore): Int = compareValuesBy(
        this,
        other,
        { it.band },
        { it.distance },
        { it.position },
        { it.length }
    )

    override fun compareTo(other: MatchScore): Int = compareScores(other)

    override fun toString(): String =
        "Score(band=$band, distance=$distance, position=$position, length=$length)"
}
