package app.remote

/**
 * Snapshot of the player UI state.
 *
 * Every field has a default, so a snapshot can be built before any state is known.
 */
data class UiStatusSnapshot(
    val locked: Boolean = false,
    val playbackKind: String = "none",
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val liveOffsetMs: Long = 0L,
    val seekable: Boolean = false,
    val channelName: String = "",
    val title: String = "",
    val subtitle: String = "",
    val artworkUrl: String = "",
    val categoryName: String = "",
    val streamId: Int = -1,
    val playlistId: Long = 0L,
    val audioTracks: List<RemoteTrackInfo> = emptyList(),
    val subtitleTracks: List<RemoteTrackInfo> = emptyList(),
    val videoTracks: List<RemoteTrackInfo> = emptyList(),
    val speed: Float = 1f,
    val audioDelayMs: Int = 0,
    val displayModeLabel: String = "",
    val hasNextEpisode: Boolean = false,
    val textInputFocused: Boolean = false,
    val textInputHint: String = "",
    val textInputText: String = "",
    val textInputIsPassword: Boolean = false,
    val topScreen: String = "guide",
)
