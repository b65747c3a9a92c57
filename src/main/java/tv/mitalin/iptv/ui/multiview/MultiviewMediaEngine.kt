/*
 * Plays one live channel in its own ExoPlayer and shows it in whichever PlayerView viewFor returns
 * for the tile's current index. The constructor builds a small, video-only player with capped
 * quality, binds it to that view and starts it after startDelayMs. Buffering, end, error and track
 * events feed recover, which tries a format fallback first, then up to five delayed reconnects,
 * and finally fail. fail marks the engine terminal and schedules disposePlayer, which releases the
 * player and reports back through disposed. The released and terminal flags turn late calls and
 * callbacks into no-ops.
 */
package tv.mitalin.iptv.ui.multiview

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.ui.PlayerView
import app.compat.StreamHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.PlayerEventLogger
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.HardwareVideoDecoderSelector
import tv.mitalin.iptv.util.MediaCandidate
import tv.mitalin.iptv.util.MultiviewRenderersFactory
import tv.mitalin.iptv.util.PlaybackErrorUtils
import tv.mitalin.iptv.util.PlayerFactory
import tv.mitalin.iptv.util.RetryLoadErrorHandlingPolicy
import tv.mitalin.iptv.util.StreamResolver

/**
 * Own [ExoPlayer] per multiview tile.
 *
 * Each tile keeps its own player, output binding and recovery state.
 */
@UnstableApi
internal class MultiviewMediaEngine(
    private val context: Context,
    initialIndex: Int,
    channel: Channel,
    userAgent: String,
    targetBufferBytes: Int,
    hardwareCodecFactory: MultiviewCodecFactory,
    startDelayMs: Long,
    private val viewFor: (Int) -> PlayerView,
    private val status: (Int, String?) -> Unit,
    private val disposed: (MultiviewMediaEngine) -> Unit,
) : MultiviewEngine {
    /**
     * Main-looper handler for every delayed task; recover, fail and disposePlayer clear all of its
     * pending work at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Remembers the candidate that reached playback and resolves another format when a decoder or
     * timestamp failure occurs.
     */
    private val formatFallback = StreamResolver()
    private val player: ExoPlayer
    private val listener: Player.Listener
    /**
     * View currently showing this player; disposePlayer clears it only if it still points at this
     * player.
     */
    private var output = viewFor(initialIndex)
    private var index = initialIndex
    private var audible = false
    /**
     * Reconnects used since the last reset; it also indexes RECONNECT_DELAYS_MS, so it stays
     * between 1 and RECONNECT_ATTEMPTS whenever a delay is read.
     */
    private var attempts = 0
    /**
     * Set by fail; from then on recovery, audio and quality changes are ignored while disposal is
     * pending.
     */
    private var terminal = false
    /**
     * Set once by disposePlayer, so a second release or a late callback does nothing.
     */
    private var released = false
    /**
     * Set when a fallback is applied; its mimeType stands in when the media item declares none.
     */
    private var activeFormatCandidate: MediaCandidate? = null
    /**
     * Resets the budget only if the player is still playing when this runs, ten seconds after
     * playback started.
     */
    private val resetAttempts = Runnable {
        if (!released && player.isPlaying) attempts = 0
    }
    /**
     * Armed on each entry to buffering; it calls recover without an error, which counts as
     * recoverable and uses one reconnect.
     */
    private val stalled = Runnable { recover() }

    init {
        StreamHelper.loadLiveStreamFormatOverrides(context)
        val audioPassthrough = PlaybackSettingsStore(context).isAudioPassthrough()
        val renderersFactory: DefaultRenderersFactory = MultiviewRenderersFactory(
            context,
            hardwareCodecFactory,
            audioPassthrough,
        ).setEnableDecoderFallback(true)
            .setMediaCodecSelector(HardwareVideoDecoderSelector())
        val trackSelector = DefaultTrackSelector(context)
        // When no track fits the caps, the smallest video is still chosen, but tracks the
        // renderers cannot handle are never chosen, which onTracksChanged then treats as a
        // failure.
        trackSelector.setParameters(
            trackSelector.parameters
                .buildUpon()
                // Tiles are capped at 720p / 2.5 Mbit/s.
                .setMaxVideoSize(1_280, 720)
                .setMaxVideoBitrate(2_500_000)
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedRendererCapabilitiesIfNecessary(false)
                // Audio stays off until the tile becomes audible; text tracks are never selected.
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .setTunnelingEnabled(false)
                .build(),
        )
        // Buffers 2 to 8 s of media and starts after 500 ms (1 s after a rebuffer), while
        // targetBufferBytes caps each tile's memory.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(2_000, 8_000, 500, 1_000)
            .setTargetBufferBytes(targetBufferBytes)
            .setPrioritizeTimeOverSizeThresholds(false)
            .setAllocator(DefaultAllocator(true, 65_536))
            .build()
        val playerBuilder = ExoPlayer.Builder(context.applicationContext)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setBandwidthMeter(PlayerFactory.createBandwidthMeter(context))
        val mediaSourceFactory = DefaultMediaSourceFactory(
            context.applicationContext,
            PlayerFactory.createExtractorsFactory(liveStream = true),
        )
        val applicationContext = context.applicationContext
        player = playerBuilder
            .setMediaSourceFactory(
                mediaSourceFactory
                    .setDataSourceFactory(
                        PlayerFactory.createDataSourceFactory(applicationContext, userAgent, null, null),
                    )
                    .setLoadErrorHandlingPolicy(RetryLoadErrorHandlingPolicy()),
            )
            .build()
        // A logger failure must not stop the tile from being built.
        runCatching { PlayerEventLogger.attach(player) }
        // The false argument means tiles do not request audio focus.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            false,
        )
        // Tiles keep playing when audio output becomes noisy.
        player.setHandleAudioBecomingNoisy(false)
        // Tiles never ask the display to switch its refresh rate.
        player.videoChangeFrameRateStrategy = C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
        // Every tile starts muted.
        player.volume = 0f
        listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                handler.removeCallbacks(resetAttempts)
                if (isPlaying && !released && !terminal) {
                    // Only a candidate that actually reached playback is remembered as working.
                    formatFallback.rememberCandidate(activeFormatCandidate)
                    status(index, null)
                    // Only a stream that stayed alive earns a fresh recovery budget.
                    handler.postDelayed(resetAttempts, 10_000L)
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (released || terminal) return
                // Any state change disarms the stall timer; only a new buffering state arms it
                // again.
                handler.removeCallbacks(stalled)
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        status(index, context.getString(R.string.player_loading))
                        handler.postDelayed(stalled, STALL_RECOVERY_MS)
                    }

                    // A live stream is not expected to end; treat an end like a failure.
                    Player.STATE_ENDED -> recover()

                    else -> Unit
                }
            }

            override fun onPlayerError(error: PlaybackException) = recover(error)

            override fun onTracksChanged(tracks: Tracks) {
                if (released || terminal || tracks.groups.isEmpty()) return
                // A retry would not change which tracks can be selected, so this goes straight to
                // fail rather than recover.
                if (tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO } &&
                    !tracks.isTypeSelected(C.TRACK_TYPE_VIDEO)
                ) {
                    // The stream has video, but none of it could be selected for this tile.
                    fail(context.getString(R.string.multiview_media_error))
                }
            }
        }
        player.addListener(listener)
        // Binding happens before prepare, so the first frame has a surface.
        output.player = player
        player.setMediaItem(
            MediaItem.fromUri(channel.streamUrl),
        )
        status.invoke(initialIndex, context.getString(R.string.player_loading))
        // Playback starts after the given delay.
        handler.postDelayed(
            {
                // If the engine is released during the start delay, the player is never prepared.
                if (!released) {
                    player.prepare()
                    player.playWhenReady = true
                }
            },
            startDelayMs,
        )
    }

    override fun audible(value: Boolean) {
        // Repeated calls with the same value change nothing.
        if (released || terminal || audible == value) return
        audible = value
        // Mute before the audio track is disabled; unmute only after it is enabled again.
        if (!value) player.volume = 0f
        // Enabling the audio track type makes the player select an audio track again.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !value)
            .build()
        if (value) player.volume = 1f
    }

    /** Whether this engine is not released and its player is currently playing. */
    fun isPlaying(): Boolean = !released && player.isPlaying

    /**
     * After release, this only updates index and output without attaching anything. Moving from
     * slot 0 to slot 2 gives viewFor(2) this player, and clears the old view only if it still
     * shows this player, so a view another engine has taken is left alone.
     */
    override fun moveTo(index: Int) {
        val newOutput = viewFor(index)
        if (!released) {
            // Attach the new view first, then detach the old one if it still holds this player.
            newOutput.player = player
            if (output != newOutput && output.player == player) output.player = null
        }
        output = newOutput
        this.index = index
    }

    /**
     * Caps this player's video size and bitrate for the given height.
     */
    fun quality(height: Int) {
        // qualityHeight starts at 720, the constructor's cap, so a first call with 720 does
        // nothing.
        if (released || terminal || height == qualityHeight) return
        qualityHeight = height
        // For example, height 480 gives a 853x480 limit (480*16/9, integer division) at 1.2
        // Mbit/s, and height 1080 gives 1920x1080 at 5 Mbit/s.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setMaxVideoSize(height * 16 / 9, height)
            .setMaxVideoBitrate(
                when {
                    height <= 480 -> 1_200_000
                    height <= 720 -> 2_500_000
                    else -> 5_000_000
                },
            )
            .build()
    }

    /**
     * Rebinds the output view when this engine's slot is among the visible ones.
     */
    fun rebindOutput(visibleIndices: Set<Int>) {
        // Slots that are not visible keep their current binding.
        if (released || index !in visibleIndices) return
        moveTo(index)
    }

    private fun disposePlayer() {
        if (released) return
        released = true
        // Cancel every pending callback: retries, the stall timer and the attempt reset.
        handler.removeCallbacksAndMessages(null)
        player.removeListener(listener)
        player.volume = 0f
        if (output.player == player) output.player = null
        // The finally block makes sure disposed is reported even if release throws.
        try {
            player.release()
        } finally {
            disposed(this)
        }
    }

    override fun release() {
        disposePlayer()
    }

    private fun fail(message: String) {
        if (released || terminal) return
        terminal = true
        status.invoke(index, message)
        // Pending retries and timers are dropped, so nothing restarts the failed player.
        handler.removeCallbacksAndMessages(null)
        // The failed player is disposed on the next main-loop turn.
        handler.post { disposePlayer() }
    }

    /** Recover one broken stream inside its own isolated player. */
    private fun recover(error: PlaybackException? = null) {
        if (released || terminal) return
        val recoveryHandler = handler
        // This also drops the attempt reset, so a restarted stream must play another ten seconds
        // to earn a fresh budget.
        recoveryHandler.removeCallbacksAndMessages(null) // a new event supersedes pending retries
        val uri = player.currentMediaItem?.localConfiguration?.uri
        val declaredMimeType = player.currentMediaItem?.localConfiguration?.mimeType
            ?: activeFormatCandidate?.mimeType
        // A decoder failure, or a failure on a URI with a recent timestamp, first tries the
        // format fallback for the same URL.
        val failedCandidate = if (
            error != null &&
            (PlaybackErrorUtils.isDecoderError(error) || StreamHelper.hasRecentTimestamp(uri))
        ) {
            // Returns the next candidate to try, or null when none is left.
            formatFallback.resolve(uri, declaredMimeType, error)
        } else {
            null
        }
        // A format fallback does not use up a reconnect attempt.
        if (failedCandidate != null) {
            activeFormatCandidate = failedCandidate
            player.stop()
            player.setMediaItem(failedCandidate.applyTo(player.currentMediaItem))
            player.prepare()
            player.playWhenReady = true
            return
        }
        // A null error (stall or an ended stream) always counts as recoverable.
        if (error == null || PlaybackErrorUtils.isRecoverableError(error, confirmLateFailure = false)) {
            if (attempts < RECONNECT_ATTEMPTS) {
                // The first attempt waits 1000 ms and the fifth waits 10000 ms; the next failure
                // without a reset reaches fail.
                attempts += 1
                player.stop()
                status.invoke(index, context.getString(R.string.multiview_reconnecting, attempts))
                // Back off before preparing the stream again.
                recoveryHandler.postDelayed(
                    {
                        if (!released && !terminal) {
                            // Seeking to the default position puts a live stream back at its live
                            // edge before preparing again.
                            player.seekToDefaultPosition()
                            player.prepare()
                            player.playWhenReady = true
                        }
                    },
                    RECONNECT_DELAYS_MS[attempts - 1],
                )
                return
            }
        }
        // Error codes 4000..4999 are decoding failures.
        val decoderFailure = error?.errorCode in 4000..4999
        fail(
            if (decoderFailure) {
                context.getString(R.string.multiview_media_error)
            } else {
                error?.let { PlaybackErrorUtils.describePlaybackError(it) }
                    ?: context.getString(R.string.multiview_playback_error)
            },
        )
    }

    private companion object {
        /**
         * RECONNECT_DELAYS_MS must hold at least this many entries.
         */
        const val RECONNECT_ATTEMPTS = 5
        const val STALL_RECOVERY_MS = 30_000L
        val RECONNECT_DELAYS_MS = longArrayOf(1_000L, 2_000L, 4_000L, 8_000L, 10_000L)
    }
    /**
     * Initialized after the init block, which never reads it.
     */
    private var qualityHeight = 720
}
