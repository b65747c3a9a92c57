/*
 * DeleteDownloadListener builds one of two channel lookups from the filter's channels, depending
 * on `mode`.
 */
package tv.mitalin.iptv.data

internal class DeleteDownloadListener(private val filter: ChannelCategoryFilter, private val mode: Int) : () -> Any? {
    override fun invoke(): Any? {
        // With mode 0, the result maps stream id to channel; with duplicate ids, the last channel
        // wins.
        when (mode) {
            0 -> return filter.allChannels.associateBy { it.streamId }
            else -> {
                // Other modes map channel numbers to tvg ids only for playlist type 0 with
                // channels; otherwise they give an empty map.
                if (filter.playlist.type == 0 && filter.allChannels.isNotEmpty()) {
                    return IptvSettings.mapChannelNumbersToTvgIds(filter.allChannels)
                }
                return emptyMap<Any, Any>()
            }
        }
    }
}
