package tv.mitalin.iptv.util

import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.feed.RewindState
import java.lang.ref.WeakReference
import tv.mitalin.iptv.data.ApiClient
import tv.mitalin.iptv.data.model.Channel

/** Shared player-related state. */
object PlaybackState {
    var player: ExoPlayer? = null
    var playerViewRef: WeakReference<PlayerView>? = null

    /** The PlayerView currently displaying this player. */
    val playerView: PlayerView?
        get() = playerViewRef?.get()

    /** Attach (or re-attach) [target] to [candidate] and track it in [playerViewRef].
     *  When [target] already shows [candidate], its video surface is rebound directly.
     *  With [forceRebind] set, nothing changes while another view not equal to
     *  [previous] is still linked to [candidate]. */
    fun attachPlayerView(candidate: ExoPlayer, target: PlayerView, previous: PlayerView?, forceRebind: Boolean) {
        // Calls for any player other than the current shared one are ignored.
        if (player !== candidate) return
        val existing = playerViewRef?.get()
        // With forceRebind, another view still linked to the player, and not the given previous
        // one, keeps it. The call then changes nothing.
        if (forceRebind && existing != null && existing !== target && existing.player === candidate && existing !== previous) return
        // The tracked view counts as the old view only while it still shows this player. Otherwise
        // previous is used.
        val oldView = existing?.takeIf { it.player === candidate } ?: previous

        if (target.player !== candidate) {
            PlayerView.switchTargetView(candidate, oldView, target)
        } else if (existing !== target) {
            // The target already shows this player: rebind its video surface directly.
            (target.videoSurfaceView as? SurfaceView)?.let { candidate.setVideoSurfaceView(it) }
            (target.videoSurfaceView as? TextureView)?.let { candidate.setVideoTextureView(it) }
            if (oldView != null && oldView !== target && oldView.player === candidate) {
                // Detach the old view only while it is still linked to this player.
                oldView.player = null
            }
        }

        // Held weakly, so this shared state does not keep the view alive.
        playerViewRef = WeakReference(target)
        // A newly bound view starts a clean render watch.
        playerListener?.let {
            it.renderedFrameMark = -1
            it.lastPositionMs = -1L
            it.frozenFrameChecks = 0
            it.firstFrameWaitMs = -1L
        }
    }

    var playerListener: PlaybackRecoveryController? = null

    /** The group the playing channel was tuned from, and its name. */
    var currentCategoryId: String? = null
    var currentCategoryName: String? = null

    /** The channels the player zaps through (up/down). */
    var channelList: List<Channel>? = null

    /** The guide group the player's guide shows, and the group row it has open. */
    var guideCategoryId: String? = null
    var activeGuideGroup: Any? = null

    /** Extra request headers of the live stream that is playing. */
    var liveRequestHeaders: Map<String, String>? = null

    /**
     * Stops the shared player without releasing it. With [keepSession] the user agent, referer and
     * pending tracks stay for the next start.
     */
    fun stop(keepSession: Boolean) {
        pendingPlayRequest = null
        player?.stop()
        playerListener?.publishSpinnerState(false)
        isPlaybackPaused = false
        if (!keepSession) {
            currentUserAgent = null
            currentReferer = null
            pendingTracks = emptyList()
            liveRequestHeaders = null
        }
    }
    var lastErrorCode: Int = -1
    var lastPositionMs: Long = 0L
    var currentChannel: Channel? = null
    var currentSource: String? = null
    var currentUserAgent: String? = null
    var currentReferer: String? = null
    var pendingTracks: List<Channel> = emptyList()
    var pendingLock: Any = emptyList<Any>()
    @Volatile var callbackRef: WeakReference<() -> Unit>? = null

    /** Runs the pending callback on the main thread, posting to it when
     *  called from another thread. */
    fun runPendingCallback() {
        val cb = callbackRef?.get() ?: return
        // The posted retry re-reads callbackRef, so a callback cleared before the post runs is
        // never invoked.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cb.invoke()
            return
        }
        mainHandler.post { runPendingCallback() }
    }

    var isReleasing = false
    var mediaSessionHolder: ArchiveItem? = null
    var drmSessionHolder: RewindState? = null

    var isPlaybackPaused: Boolean = false

    /**
     * Releases the player and its recovery controller and clears the shared
     * playback state. With [keepSession] the user agent, referer, pending
     * tracks and the media source cache are kept.
     */
    fun release(keepSession: Boolean) {
        // Cleared first so resumePendingPlayback cannot start playback during teardown.
        pendingPlayRequest = null
        runCatching {
            BackgroundPlaybackService.instance?.stopSelf()
        }
        mediaSessionHolder = null
        drmSessionHolder?.reset()
        drmSessionHolder = null
        playerListener?.let { controller ->
            controller.stopRecordingWatch()
            controller.endEpisode("released")
            controller.sourceGeneration += 1L
            controller.internalSeekPending = false
            controller.lastMidstreamAuthMs = -1L
            controller.releaseRequested = true
            controller.handler.removeCallbacksAndMessages(null)
            controller.restoreVideoTrack()
            controller.sourceSelector.resolvedUri = null
            controller.sourceSelector.resolvedType = null
            controller.sourceSelector.seenCandidates.clear()
            controller.currentSource = null
            controller.switchingSource = false
            controller.reconnecting = false
            // Drop the helper registered for this controller's player.
            synchronized(PlayerFactory.playerHelpers) {
                val entry = PlayerFactory.playerHelpers.entries.firstOrNull { it.key === controller.player }
                if (entry != null) {
                    PlayerFactory.playerHelpers.remove(entry.key)
                }
            }
            // The controller is detached before the player is released below, so it receives no
            // callbacks from the release.
            controller.player.removeListener(controller)
            controller.publishMessage(null)
            controller.publishSpinnerState(false)
            controller.errorListeners.clear()
            controller.overlayListeners.clear()
            controller.pendingError = null
            controller.reconnectAction = null
            controller.authCheck = null
        }
        playerListener = null
        player?.release()
        player = null
        playerViewRef = null
        lastErrorCode = -1
        lastPositionMs = 0L
        currentChannel = null
        currentSource = null
        // The media source cache is cleared only together with the session values.
        if (!keepSession) {
            currentUserAgent = null
            currentReferer = null
            pendingTracks = emptyList()
            liveRequestHeaders = null
            PlayerFactory.clearMediaSourceCache()
        }
        pendingLock = emptyList<Any>()
        activeListeners.clear()
        streamUrl = null
        streamTitle = null
        subtitleLanguage = null
        trackSelections = null
        audioLanguage = null
        videoMode = null
        watermarkText = null
        isPlaybackPaused = false
    }

    var pendingPlayRequest: SectionPause? = null

    /** Plays [player] if the pending play request still matches the current player state. */
    fun resumePendingPlayback(player: ExoPlayer?) {
        // Only the current shared player is resumed. The request is consumed before its checks, so
        // a mismatched request is dropped, not retried.
        if (player == null || player !== this.player) return
        val req = pendingPlayRequest ?: return
        pendingPlayRequest = null
        if (req.player.get() !== player) return
        // Both stored values must equal lastPositionMs and lastErrorCode exactly, or playback is
        // not started.
        if (req.playlistId != lastPositionMs || req.streamId != lastErrorCode) return
        player.play()
    }

    var watermarkText: String? = null
        set(value) {
            field = value
            // Null or blank text turns ApiClient.executeRequest off, and any non-blank text turns
            // it on.
            ApiClient.executeRequest = !value.isNullOrBlank()
        }

    var subtitleLanguage: String? = null
    var trackSelections: Map<String, String>? = null
    var audioLanguage: String? = null
    var videoMode: String? = null

    var streamUrl: String? = null

    var streamTitle: String? = null

    @Volatile var textureViewRef: WeakReference<TextureView>? = null
    @Volatile var surfaceViewRef: WeakReference<SurfaceView>? = null
    /** The home screen's inline preview player, while it exists. */
    var previousViewRef: WeakReference<PlayerTransitionHelper>? = null
    val activeListeners = mutableSetOf<Any>()
    val mainHandler = Handler(Looper.getMainLooper())
}
