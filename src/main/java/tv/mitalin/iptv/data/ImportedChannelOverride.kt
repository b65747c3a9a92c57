package tv.mitalin.iptv.data

/**
 * Channel override data for import.
 */
data class ImportedChannelOverride(
    // Identification
    val channelKey: String,
    val streamId: Int?,
    val name: String?,

    // Favourites and visibility
    val isFavourite: Boolean,
    val isHidden: Boolean,
    val isBlocked: Boolean,
    val sortOrder: Int?,

    // Groups
    val customGroupIds: List<String>,

    // EPG and logo overrides
    val epgId: String?,
    val logoUrl: String?,

    // Renaming
    val isRenamed: Boolean,
    val originalName: String? = null,
    val epgOffsetMinutes: Int
) {
    companion object {
        /**
         * Returns a new copy with an empty group list. Every other field is kept, and the passed
         * instance is left unchanged.
         */
        fun clearGroups(channel: ImportedChannelOverride): ImportedChannelOverride {
            return channel.copy(customGroupIds = emptyList())
        }
    }
}
