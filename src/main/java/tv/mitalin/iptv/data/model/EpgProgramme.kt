/*
 * Immutable guide entry for one channel, spanning startUnix to endUnix.
 */
package tv.mitalin.iptv.data.model

data class EpgProgramme(
    val channelTvgId: String,
    val title: String,
    val description: String,
    val startUnix: Long,
    val endUnix: Long
)
