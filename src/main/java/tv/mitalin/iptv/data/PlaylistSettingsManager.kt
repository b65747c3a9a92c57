package tv.mitalin.iptv.data

/**
 * Being a data class, copy() changes single fields and equality compares every field, including
 * the refresh timestamps and status text. The defaults give a 24-hour interval, live and VOD both
 * included, empty host and group lists, and every dirty flag false.
 */
interface PlaylistSettingsManager {

    /**
     * Settings stored for a single playlist.
     */
    data class PlaylistSettings(
        // -- Refresh policy --
        val updateIntervalHours: Int = 24,
        val updateOnAppStart: Boolean = false,
        val updateOnAppStartConfigured: Boolean = false,

        val userAgent: String = "IPTVSmartersPro",
        val streamFormat: Int = 0,
        val additionalEpgUrls: List<String> = emptyList(),

        val epgOffsetHours: Int = 0,
        val logosPriority: Int = 0,
        val catchupMode: Int = 0,
        val deduplicateChannels: Int = 0,

        // -- Backup hosts --
        val backupHosts: List<String> = emptyList(),
        val backupHostsDirty: Boolean = false,

        // -- Account label --
        val labelDirty: Boolean = false,

        // -- Per-group visibility --
        /** Group IDs that should be hidden from the channel browser. */
        val hiddenGroupIds: Set<String> = emptySet(),
        /** Group IDs that are blocked. */
        val blockedGroupIds: Set<String> = emptySet(),

        // -- Refresh status --
        val lastRefreshUnix: Long = 0L,
        val lastEpgSyncUnix: Long = 0L,
        val lastRefreshStatusText: String = "",
        /** When the playlist was last opened (epoch seconds). */
        val lastUsedAt: Long = 0L,
        /** Groups flagged as unsorted, by group id (only true flags are kept). */
        val groupFlags: Map<String, Boolean> = emptyMap(),

        // -- Content type selection --
        val includeLive: Boolean = true,
        val includeVod: Boolean = true,
        val includeSeries: Boolean = true,
        val contentSelectionDirty: Boolean = false,

        // -- Group order (custom when the user reordered the groups) --
        val groupOrder: List<String> = emptyList(),
        val customGroupOrder: Boolean = false
    )
}
