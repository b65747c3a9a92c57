package tv.mitalin.iptv.data

data class ChannelRank(
    val band: Int,
    val name: String,
    val sequence: Long,
    val distance: Int,
) {
    // String and hash take the fields in the order band, distance, name, sequence.
    override fun toString(): String =
        "Rank(band=$band, distance=$distance, name=$name, sequence=$sequence)"

    /**
     * Uses the same four fields as the generated equals, so equal ranks always hash equally.
     */
    override fun hashCode(): Int =
        ((band * 31 + distance) * 31 + name.hashCode()) * 31 + sequence.hashCode()
}
