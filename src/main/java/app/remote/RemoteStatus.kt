/*
 * Snapshot of a remote player's state as immutable values. It covers device and protocol identity,
 * the active and available profiles with restriction and PIN-lock flags, and the account hash and
 * web-sync setting. It also holds playback kind, position, duration, live offset and seekability,
 * the current item's metadata, and volume and mute. Audio, subtitle and video track lists, speed
 * and audio delay, text-input focus details and the top screen name complete the snapshot.
 */
package app.remote

data class RemoteStatus(
    val deviceId: String,
    val deviceName: String,
    val protocolVersion: Int,
    val activeProfile: String,
    val availableProfiles: List<String>,
    val activeProfileIsRestricted: Boolean,
    val lockedOnPinScreen: Boolean,
    val webSyncEnabled: Boolean,
    val accountHash: String,
    val playbackKind: String,
    val isPlaying: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val liveOffsetMs: Long,
    val seekable: Boolean,
    val channelName: String,
    val title: String,
    val subtitle: String,
    val artworkUrl: String,
    val categoryName: String,
    val streamId: Int,
    val playlistId: Long,
    val isFavourite: Boolean,
    val volume: Int,
    val maxVolume: Int,
    val isMuted: Boolean,
    val audioTracks: List<RemoteTrackInfo>,
    val subtitleTracks: List<RemoteTrackInfo>,
    val videoTracks: List<RemoteTrackInfo>,
    val speed: Float,
    val audioDelayMs: Int,
    val displayModeLabel: String,
    val hasNextEpisode: Boolean,
    val textInputFocused: Boolean,
    val textInputHint: String,
    val textInputText: String,
    val textInputIsPassword: Boolean,
    val topScreen: String
)
