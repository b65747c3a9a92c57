package tv.mitalin.iptv.data

data class ListedChannelIdentity(
        val category: String,
        val name: String,
        val logo: String
) {
    /**
     * Prints as "Identity(...)" rather than the class name ListedChannelIdentity.
     */
    override fun toString(): String = "Identity(category=$category, name=$name, logo=$logo)"
}
