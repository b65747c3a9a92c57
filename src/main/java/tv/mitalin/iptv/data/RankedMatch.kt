/*
 * Pairs a channel rank with its data source result and prints both compactly.
 */
package tv.mitalin.iptv.data

data class RankedMatch(val rank: ChannelRank, val result: DataSourceBase) {
    override fun toString(): String = "Match(rank=$rank, result=$result)"
}
