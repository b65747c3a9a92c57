/*
 * Holds one sports programme's schedule entry and converts it into a timeline entry.
 */
package tv.mitalin.iptv.data.db

data class SportsProgramme(
    val id: Long,
    val channelTvgId: String,
    val title: String,
    val description: String,
    val startUnix: Long,
    val endUnix: Long
) {
    /**
     * Passes id, channelTvgId, title and the start and end times positionally, and drops
     * description.
     */
    fun timeline(): EpgTimelineProgramme =
        EpgTimelineProgramme(
            id,
            channelTvgId,
            title,
            startUnix,
            endUnix
        )
}
