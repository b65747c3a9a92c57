package app.remote

/**
 * Numeric ids default to -1, strings to empty or null, and profile, sender, fullscreen and title
 * fields must always be passed.
 */
data class PlayMediaRequest(
    val kind: String,
    val targetProfile: String,
    val senderAccountHash: String,
    val senderWebSyncEnabled: Boolean,
    val pinNonce: String? = null,
    val pinCipher: String? = null,
    val openFullscreen: Boolean,
    val preferredCategoryName: String? = null,
    val serverUrl: String = "",
    val playlistType: Int = -1,
    val username: String = "",
    val streamId: Int = -1,
    val streamName: String = "",
    val tvgId: String? = null,
    val vodId: Int = -1,
    val seriesId: Int = -1,
    val season: Int = -1,
    val episodeNum: Int = -1,
    val episodeId: String = "",
    val title: String,
    val subtitle: String = "",
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val containerExtension: String? = null,
    val addonType: String = "",
    val contentId: String = "",
    val addonId: String? = null,
    val streamUrl: String = "",
    val meta: String? = null,
    val imdbId: String? = null,
    val tmdbId: String? = null,
    val serverType: String = "",
    val itemId: String = "",
    val itemType: String = ""
)
