package app.player

/**
 * Track lists are mutable ArrayLists and may contain null entries.
 */
data class RemotePlayerSnapshot(
   val playbackKind: String,
   val isPlaying: Boolean,
   val positionMs: Long,
   val durationMs: Long,
   val seekable: Boolean,
   val title: String,
   val subtitle: String,
   val artworkUrl: String,
   val audioTracks: ArrayList<RemoteTrackOption?>,
   val subtitleTracks: ArrayList<RemoteTrackOption?>,
   val videoTracks: ArrayList<RemoteTrackOption?>,
   val speed: Float,
   val audioDelayMs: Int,
   val displayModeLabel: String,
   val hasNextEpisode: Boolean
)
