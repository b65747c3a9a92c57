package tv.mitalin.iptv.data

/** Orders candidates by quality (highest first), then those from [playlistId], then by name ignoring case. */
class PlaylistNameComparator(
    private val playlistId: Long,
) : Comparator<SourceCandidate> {
    override fun compare(o1: SourceCandidate, o2: SourceCandidate): Int {
        val q = o2.qualityScore.compareTo(o1.qualityScore)
        if (q != 0) return q
        // Comparing the booleans with o2 first puts true first, so [playlistId] candidates lead
        // among equal quality.
        val p = (o2.channel.playlistId == playlistId).compareTo(o1.channel.playlistId == playlistId)
        if (p != 0) return p
        return o1.rawName.compareTo(o2.rawName, ignoreCase = true)
    }
}
