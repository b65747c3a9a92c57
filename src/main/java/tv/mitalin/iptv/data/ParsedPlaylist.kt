/*
 * Holds everything parsed from one imported playlist as an immutable value: connection details
 * such as server URL, credentials, user agent and EPG URLs, plus group order, renames, hidden and
 * blocked sets and override lists for the live, VOD, series and episode sections.
 */
package tv.mitalin.iptv.data

/**
 * The first ten parameters are required; each later one defaults to an empty collection, null, or
 * true for isActive, so a partial import can leave them out.
 */
data class ParsedPlaylist(
    val sourceId: String,
    val label: String,
    val type: Int,
    val serverUrl: String,
    val username: String,
    val password: String,
    val epgUrls: List<String>,
    val userAgent: String?,
    val hiddenGroupNames: Set<String>,
    val blockedGroupNames: Set<String>,
    val groupOrder: List<String> = emptyList(),
    val vodGroupOrder: List<String> = emptyList(),
    val seriesGroupOrder: List<String> = emptyList(),
    val groupRenames: Map<String, String> = emptyMap(),
    val customGroups: List<String> = emptyList(),
    val channelOverrides: List<String> = emptyList(),
    // Null means the value was not present in the imported data.
    val streamFormat: Int? = null,
    val includeVod: Boolean? = null,
    val updateOnAppStart: Boolean? = null,
    val updateIntervalHours: Int? = null,
    val autoStartOnBoot: Boolean? = null,
    val resumeLastChannel: Boolean? = null,
    val isActive: Boolean = true,
    val catchupMode: Int? = null,
    val logosPriority: Int? = null,
    val epgOffsetsByUrl: Map<String, Long> = emptyMap(),
    val vodHiddenGroupNames: Set<String> = emptySet(),
    val vodBlockedGroupNames: Set<String> = emptySet(),
    val vodGroupRenames: Map<String, String> = emptyMap(),
    val seriesHiddenGroupNames: Set<String> = emptySet(),
    val seriesBlockedGroupNames: Set<String> = emptySet(),
    val seriesGroupRenames: Map<String, String> = emptyMap(),
    val vodOverrides: List<String> = emptyList(),
    val seriesOverrides: List<String> = emptyList(),
    val episodeOverrides: List<String> = emptyList(),
    val safeGlobalSettings: ImportedGlobalSettings? = null,
)
