/*
 * Immutable snapshot of player state for remote use: playback kind, position and duration in
 * milliseconds, display metadata, audio, subtitle and video track lists, speed, audio delay and
 * next-episode flag.
 */
package app.player

import app.remote.RemoteTrackInfo

data class RemotePlayerSnapshot(
   val playbackKind: String,
   val isPlaying: Boolean,
   val positionMs: Long,
   val durationMs: Long,
   val seekable: Boolean,
   val title: String,
   val subtitle: String,
   val artworkUrl: String,
   val audioTracks: ArrayList<RemoteTrackInfo?>,
   val subtitleTracks: ArrayList<RemoteTrackInfo?>,
   val videoTracks: ArrayList<RemoteTrackInfo?>,
   val speed: Float,
   val audioDelayMs: Int,
   val displayModeLabel: String,
   val hasNextEpisode: Boolean
)
