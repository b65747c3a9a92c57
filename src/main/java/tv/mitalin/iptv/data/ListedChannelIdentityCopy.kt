package tv.mitalin.iptv.data

// Category, name and logo identifying a channel.
data class ChannelIdentity(
    val category: String,
    val name: String,
    val logo: String?
) {
    /**
     * A null logo is printed as "null".
     */
    override fun toString(): String = "Identity(category=$category, name=$name, logo=$logo)"
}
