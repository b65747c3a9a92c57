package tv.mitalin.iptv.data.db

/**
 * One programme as rendered on the EPG timeline.
 */
data class EpgTimelineProgramme(
    val id: Long,
    val channelTvgId: String,
    val title: String,
    val startUnix: Long,
    val endUnix: Long,
)
