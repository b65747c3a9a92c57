package tv.mitalin.iptv.data.db

/**
 * A single programme search match, with its channel ([channelTvgId]). Lighter than
 * [EpgProgrammeEntity]: no description.
 */
data class EpgSearchProgramme(
    val id: Long,
    val channelTvgId: String,
    val title: String,
    val startUnix: Long,
    val endUnix: Long,
)
