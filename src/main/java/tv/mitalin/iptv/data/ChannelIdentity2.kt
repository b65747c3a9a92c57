package tv.mitalin.iptv.data

data class ChannelIdentity2(
        val category: String,
        val name: String,
        val logo: String
) {
    /**
     * Prints as "Identity(...)" rather than the class name ChannelIdentity2.
     */
    override fun toString(): String = "Identity(category=$category, name=$name, logo=$logo)"
}
