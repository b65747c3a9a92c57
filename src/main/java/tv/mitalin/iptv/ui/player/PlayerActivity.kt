/*
 * Plays live channels, catch-up programmes and library titles in one ExoPlayer, reading what to
 * play from the intent in startPlaybackFromIntent and storing it in the fields below. A live
 * channel shares its player with PlaybackState, which keeps the player, its recovery controller,
 * the current channel and the playlist and stream ids in lastPositionMs and lastErrorCode; a start
 * whose ids match reuses that player without preparing it again. Zaps, recent-strip taps and
 * picker results all reach switchToChannel, which stops the same player, prepares the new url and
 * keeps PlaybackState's ids in step. Key presses go first to the remote mapping, then to seeking,
 * then to zapping, and only then to the framework. onDestroy detaches the listeners and releases
 * the player unless it is the shared one.
 */
package tv.mitalin.iptv.ui.player

import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import app.player.addFavourite
import app.player.AdjacentChannelResolver
import app.player.ChannelStripAdapter
import app.player.EpgRefreshJob
import app.player.LiveTrackOption
import app.player.PictureInPictureController
import app.player.PlayerCallbacks
import app.player.PlayerEventListener
import app.player.PlayerTickRunnable
import app.player.PlayerUiCallback
import app.player.StreamFallbackSwitcher
import app.player.TuneSource
import app.player.saveResumeCoroutine
import app.player.updateRecentChannels
import app.ui.DialogHelper
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.LogoSourceStore
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ChannelHistoryEntity
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay
import tv.mitalin.iptv.ui.multiview.MultiviewActivity
import tv.mitalin.iptv.util.PlaybackRecoveryController
import tv.mitalin.iptv.util.PlaybackState
import tv.mitalin.iptv.util.PlayerFactory

/**
 * The fullscreen player of live channels, catch-up programmes and single titles, started with
 * the `extra_*` values of [createIntent]. Live playback shows the channel with its now and next
 * programme, zaps up and down through the channel's group, keeps a strip of recent channels and
 * moves to a backup host of the playlist when the stream fails.
 */
open class PlayerActivity : HostActivity() {

    // ── Views ───────────────────────────────────────────────────────────────
    lateinit var playerView: PlayerView
    /**
     * Receives the status text (loading, errors) through PlayerUiCallback kind 2, which holds it
     * only by a weak reference.
     */
    lateinit var playbackStatus: TextView
    lateinit var recyclerRecentChannels: RecyclerView
    /**
     * Null until onCreate has assigned the lateinit list, so callers can check it without an
     * UninitializedPropertyAccessException.
     */
    val recentChannelsView: RecyclerView? get() = if (this::recyclerRecentChannels.isInitialized) recyclerRecentChannels else null
    var bottomBar: View? = null
    var guideOverlay: FullscreenGuideOverlay? = null
    /**
     * Created with the activity; onCreate attaches it to the list and makes a tap tune through
     * switchToChannel as PLAYER_RECENT_STRIP, a source that leaves the controls as they were.
     */
    val recentChannelAdapter = ChannelStripAdapter()

    // ── Player ──────────────────────────────────────────────────────────────
    @JvmField var player: ExoPlayer? = null
    /**
     * A read-only view of player; null before the first start and after onDestroy.
     */
    val exoPlayer: ExoPlayer? get() = player
    /**
     * Runs the two tick runnables posted in onCreate and the stall-monitor runnable posted by
     * every preparePlayer; onDestroy removes all of them at once.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only the sleep-timer countdown, so showSleepTimerPicker can clear it before each new
     * choice and only one countdown runs at a time.
     */
    @JvmField val controlsHandler = Handler(Looper.getMainLooper())
    /** Wall-clock end of the sleep timer in ms, 0 when none is set. */
    @JvmField var durationMs: Long = 0L
    /**
     * Assigned in onCreate before any view or playback code reads it; reading it earlier throws.
     */
    lateinit var settings: PlaybackSettingsStore
    lateinit var liveChannelStore: LogoSourceStore
    /**
     * When null or empty, preparePlayer loads a plain MediaItem; otherwise it builds the source
     * through PlayerFactory so these headers go with every request.
     */
    var requestHeaders: Map<String, String>? = null
    /**
     * Incremented by cancelPendingPlayback, so each cancel produces a new value.
     */
    val pendingRequestId = AtomicLong()
    /** Hosts the current stream was played from; the one it starts on counts as tried. */
    val triedBackupHosts = HashSet<String>()
    var pipController: PictureInPictureController? = null
    var castController: app.epg2.EpgGuideDialog? = null

    // ── What is playing ─────────────────────────────────────────────────────
    var streamUrl: String = ""
    /**
     * Copied with streamId into PlaybackState.lastPositionMs and lastErrorCode whenever the shared
     * player is created or retuned, and compared with them to decide whether a start may reuse
     * that player.
     */
    var playlistId: Long = 0L
    /**
     * -1 when the intent carries no stream id, which alone makes the start non-live.
     */
    var streamId: Int = -1
    var channelName: String = ""
    var channelLogoUrl: String? = null
    var channelLogoUrl2: String? = null
    var categoryName: String = ""
    /**
     * A value starting with PL_CAT_ names a playlist group; switchToChannel rewrites it when a zap
     * leaves that group, and both AdjacentChannelResolver and EpgRefreshJob receive it.
     */
    var guideCategoryId: String = ""
    var epgChannelId: String? = null
    var channelId: String? = null
    var userAgent: String? = null
    var contentId: String? = null
    var currentChannel: Channel? = null
    var currentProgramme: EpgTimelineProgramme? = null
    /**
     * Derived in startPlaybackFromIntent, set true by every channel switch and false by
     * playProgramme; it gates zapping, history, stall monitoring and the retry of a live stream.
     */
    var isLive = true
    /**
     * Copied from isLive at each start from the intent; channel switches and catch-up do not
     * update it.
     */
    var isLive2 = true
    /**
     * True while a catch-up programme plays; it turns on the catch-up seek keys and makes
     * resumePlayback retune the channel live.
     */
    var isTimeshift = false
    var archiveFromLive = false
    /**
     * Held in ms: the intent gives seconds, so 90 becomes 90,000.
     */
    var archiveInitialPosition = 0L
    var archiveStartMs = 0L
    /**
     * The epoch second that player position 0 stands for. With 1,000 here and a player position of
     * 5,000 ms, timeshiftPosition returns 1,005,000 ms.
     */
    var timeshiftStartSec = 0L
    /**
     * The programme window in Unix seconds; 0 means unknown, and updateProgress and refreshStatus
     * then skip their work.
     */
    var programmeStartUnix = 0L
    var programmeEndUnix = 0L
    /**
     * Set by showNextProgramme even when its view is missing from the layout.
     */
    var hasNextProgramme = false
    var pendingEpgSeekMs: Long? = null
    var lastPositionMs2: Long? = null
    var usesBackgroundService = false
    var isPlayingAddon = false
    var isCasting = false

    // Titles played here from the library (resume entries).
    var posterUrl: String? = null
    var backgroundUrl: String? = null
    var channelName3: String? = null
    var contentMeta: String? = null
    var activeKey: String? = null
    var channelTitle: String? = null
    var activeTag: String? = null
    var addonSeason = 0
    var addonEpisode = 0
    var addonType: String? = null
    var addonId: String? = null
    var seriesId = 0
    var episodeSeason = -1
    var episodeNum = -1

    // ── Controls and focus state ────────────────────────────────────────────
    var controllerShown = false
    /**
     * Picks the guide or the player page of the remote mapping in dispatchKeyEvent and keeps the
     * catch-up seek keys and zapping inactive while the guide shows.
     */
    var guideVisible = false
    var isRetryScheduled = false
    var isRestoring = false
    var restoreFocusViewId = -1
    var focusViewId = -1
    var defaultFocusId = View.NO_ID
    var focusedViewId = View.NO_ID
    var focusedPosition = 0
    var lastFocusedControlId = View.NO_ID
    var focusMoved = false
    var isScrolling = false
    var channelNumber = 0
    var channelIndex = 0
    /** The audio delay being set in the delay dialog, in ms. */
    var pendingAudioDelayMs = 0
    var recentScrollIndex = 0
    var recentChannelPosition = 0
    var isBuffering = false
    var isRecording = false
    /**
     * startProgrammeLoad does nothing while this is true.
     */
    var isChannelSwitchLocked = false
    var controlsLocked = false
    var allowPip = true
    /**
     * When false, scheduleHide leaves the controller's timeout unchanged.
     */
    var autoHideControls = true
    var userLeavingIntentionally = false
    var displayMode2 = 0
    var activeOverlayMode = 0
    /**
     * Shown in the diagnostics line of updateStreamInfo.
     */
    var fallbackBitrateKbps = 0
    var bufferStartMs = 0L
    var lastOverlayKey: String? = null
    var pendingImageKey: String? = null
    var idleTimeoutJob: Job? = null
    /** The source (uri and mime type) the player runs now; [focusRouter] picks the next one when it fails. */
    var overlayAdapter: tv.mitalin.iptv.util.MediaCandidate? = null
    val focusRouter = tv.mitalin.iptv.util.StreamResolver()
    /** Runs when a media source is created for a retry. */
    var backHandler: Function0<*>? = null
    /** Length of the archive programme in ms, once known. */
    var durationMs2: Long = 0L
    /**
     * The coroutine of the latest zap; a new zap or cancelPendingPlayback cancels it before it
     * tunes.
     */
    private var programmeJob: Job? = null
    /**
     * An index into ASPECT_RATIO_OPTIONS, starting at Fit; the view's own resize mode is never
     * read back, so the first press always moves to Fill.
     */
    private var aspectIndex = 0
    /**
     * Index 2 of SPEEDS is 1.0, the item preselected in the speed dialog until the user picks
     * another.
     */
    private var speedIndex = 2

    /**
     * The JVM name keeps this getter from clashing with the getFocusedView() method below, which
     * would have the same signature.
     */
    @get:JvmName("focusedViewValue")
    val focusedView: View? get() = currentFocus

    /**
     * Registered as a field initializer, so it exists before the activity reaches STARTED, which
     * registerForActivityResult requires.
     */
    val searchLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PlayerCallbacks(this, 0))
    /**
     * Returns the same launcher as searchLauncher.
     */
    val backPressedCallback: ActivityResultLauncher<Intent> get() = searchLauncher

    /**
     * Offers each player error first to PlayerUiCallback kind 0; only when that returns false does
     * the error text, or the generic loading error, go to the status pill.
     */
    private val errorListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // The callback holds the activity only through a WeakReference.
            val handled = PlayerUiCallback(WeakReference(this@PlayerActivity), 0).invoke(error) as Boolean
            if (!handled) {
                PlayerUiCallback(WeakReference(playbackStatus), 2).invoke(error.message ?: getString(R.string.error_loading_channel))
            }
        }
    }
    /**
     * Lazy but then fixed: attachPlayer and onDestroy remove this same instance, so it must stay
     * the one that was added.
     */
    private val eventListener by lazy { PlayerEventListener(this) }
    private val analyticsListener by lazy { app.player.PlayerAnalyticsListener(this) }
    /**
     * Built on the first key event, after onCreate has run.
     */
    val remoteKeyMapper by lazy { tv.mitalin.iptv.data.RemoteKeyMapper(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_player)
        tv.mitalin.iptv.util.DisplayHelper.forceLandscape(this)
        // The stores are created before bindControls and the first start, which read them.
        settings = PlaybackSettingsStore(this)
        liveChannelStore = LogoSourceStore(this)
        playerView = findViewById(R.id.playerView)
        playbackStatus = findViewById(R.id.status_pill)
        recyclerRecentChannels = findViewById(R.id.player_recent_list)
        bottomBar = findViewById(R.id.player_bottom_bar)
        // The layout manager must be set before items can show.
        recyclerRecentChannels.layoutManager = RecentChannelLayoutManager(this)
        recyclerRecentChannels.adapter = recentChannelAdapter
        recentChannelAdapter.onItemClick = { channel -> switchToChannel(channel, TuneSource.PLAYER_RECENT_STRIP, null) }
        // Settings -> Appearance, player: the recent strip, and black (not the last picture) while a channel switches.
        if (!AppearanceSettings(this).preferences.getBoolean("show_recent_in_player", true)) recyclerRecentChannels.visibility = View.GONE
        // The preference is inverted here: the last picture stays on player reset unless "show
        // black on switch" is on.
        playerView.setKeepContentOnPlayerReset(!settings.prefs.getBoolean("show_black_on_switch", false))
        // The listener must be PlayerView's ControllerVisibilityListener type, which is why the
        // callback is cast.
        playerView.setControllerVisibilityListener(PlayerCallbacks(this, 1) as PlayerView.ControllerVisibilityListener)
        bindControls()
        // Tied to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, app.addon.ui.BackPressHandler(6, this))
        // 0 means no explicit seek, so an archive start offset from the intent still applies.
        startPlaybackFromIntent(0L)
        // Both tick runnables are posted once here; onDestroy clears the handler, which removes
        // them with everything else queued on it.
        mainHandler.post(PlayerTickRunnable(this, 0))
        mainHandler.post(PlayerTickRunnable(this, 2))
    }

    /**
     * A reused instance (for example one brought back by buildReturnIntent) plays the new extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Must come before startPlaybackFromIntent, which reads intent; without it the old extras
        // would play again.
        setIntent(intent)
        startPlaybackFromIntent(0L)
    }

    /** True when this player was started cold and has nothing loaded or playing (nothing to return to). */
    fun isColdStartIdle(): Boolean {
        val p = player ?: return true
        return p.mediaItemCount == 0 || (p.playbackState == Player.STATE_IDLE && !p.playWhenReady)
    }

    /** Auto-rotate back to portrait: the live player held upright again closes, back to the preview. */
    val autoRotate by lazy {
        // The lambdas are read when rotation happens, so they see the current isLive and
        // preference rather than the values at creation.
        app.ui.AutoRotateController(this, app.ui.AutoRotateMode.TO_PORTRAIT, { isLive },
            { tv.mitalin.iptv.util.AccountPrefs(this).prefs.getBoolean("mobile_auto_rotate_exit_to_portrait", false) }, { finish() })
    }

    override fun onResume() {
        super.onResume()
        // Paired with deactivate in onPause, so rotation is only watched while the activity is in
        // the foreground.
        autoRotate.activate(true)
    }

    override fun onPause() {
        autoRotate.deactivate()
        super.onPause()
    }

    override fun onStop() {
        // Runs before super while the player still holds its position and duration.
        saveResumeState()
        tv.mitalin.iptv.util.DisplayHelper.restoreDisplayMode(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Cleared first, so no tick or countdown runs against a player that is about to be
        // released.
        mainHandler.removeCallbacksAndMessages(null)
        controlsHandler.removeCallbacksAndMessages(null)
        // Also done for a shared player that stays alive, so it stops calling into this destroyed
        // activity.
        player?.removeListener(errorListener)
        player?.removeListener(eventListener)
        player?.removeAnalyticsListener(analyticsListener)
        // A player shared with the home preview stays alive for it; any other one is released.
        if (!intent.getBooleanExtra("extra_use_shared_player", false) || isFinishing && PlaybackState.player !== player) {
            // The shared player goes through PlaybackState.release(false); any other player is
            // released directly.
            if (PlaybackState.player === player) PlaybackState.release(false) else player?.release()
        }
        player = null
        super.onDestroy()
    }

    // ── Start ───────────────────────────────────────────────────────────────

    /** Reads what to play from the intent and starts it; [positionMs] seeks there first. */
    fun startPlaybackFromIntent(positionMs: Long) {
        // Holds the whole intent; every value below is read from its extras.
        val extras = intent
        streamUrl = extras.getStringExtra("extra_stream_url").orEmpty()
        playlistId = extras.getLongExtra("extra_playlist_id", 0L)
        streamId = extras.getIntExtra("extra_stream_id", -1)
        channelName = extras.getStringExtra("extra_channel_name").orEmpty()
        channelLogoUrl = extras.getStringExtra("extra_channel_logo_url")
        categoryName = extras.getStringExtra("extra_category_name").orEmpty()
        guideCategoryId = extras.getStringExtra("extra_category_id").orEmpty()
        userAgent = extras.getStringExtra("extra_user_agent")
        contentId = extras.getStringExtra("extra_content_id")
        posterUrl = extras.getStringExtra("extra_content_poster_url")
        backgroundUrl = extras.getStringExtra("extra_content_background_url")
        contentMeta = extras.getStringExtra("extra_content_meta")
        isTimeshift = extras.getBooleanExtra("extra_is_timeshift", false)
        archiveFromLive = extras.getBooleanExtra("extra_archive_from_live", false)
        // Converted from seconds to ms.
        archiveInitialPosition = extras.getLongExtra("extra_archive_initial_position_seconds", 0L) * 1000L
        programmeStartUnix = extras.getLongExtra("extra_programme_start_unix", 0L)
        programmeEndUnix = extras.getLongExtra("extra_programme_end_unix", 0L)
        // Only a catch-up maps position 0 to the programme start; any other start clears it.
        timeshiftStartSec = if (isTimeshift) programmeStartUnix else 0L
        // Live needs no content id, no catch-up and a stream id of at least 0; an intent without
        // extra_stream_id gives -1 and therefore a non-live start.
        isLive = contentId.isNullOrBlank() && !isTimeshift && streamId >= 0
        isLive2 = isLive
        // The origin of the starting url counts as already tried before any fallback happens.
        triedBackupHosts.clear()
        tv.mitalin.iptv.data.IptvSettings.extractOrigin(streamUrl)?.let { triedBackupHosts.add(it) }
        updateChannelTitle(0, channelName)
        // Blank when the intent has no programme title.
        findViewById<TextView?>(R.id.epgOverlayCurrentProgram)?.text = extras.getStringExtra("extra_programme_title") ?: ""
        updateTimeRange(programmeStartUnix, programmeEndUnix)

        // Read before createOwnPlayer may replace the shared slot, so a previous shared player is
        // handled by PlaybackState.release rather than by the release below.
        val shared = PlaybackState.player
        // Reuse needs the flag, a shared player and matching ids; for example, a preview of
        // playlist 3, stream 42 is reused by an intent for 3 and 42 without being prepared again.
        val reuse = extras.getBooleanExtra("extra_use_shared_player", false) && shared != null &&
            PlaybackState.lastPositionMs == playlistId && PlaybackState.lastErrorCode == streamId
        val previous = player
        // The !! cannot fail, because reuse is true only when shared was non-null.
        val exo = if (reuse) shared!! else createOwnPlayer()
        attachPlayer(exo)
        // The old player is released only when it is neither the new one nor the shared one.
        if (previous != null && previous !== exo && previous !== shared) previous.release()
        if (!reuse) {
            preparePlayer(exo, streamUrl, contentId)
            // An explicit positionMs wins over the archive start offset from the intent.
            if (positionMs > 0) exo.seekTo(positionMs) else if (archiveInitialPosition > 0) exo.seekTo(archiveInitialPosition)
        } else {
            // A reused player keeps playing; it only gets the retune hook again.
            registerRetune(exo)
        }
        if (isLive) {
            // The shared channel is passed only when its ids match this start; otherwise null
            // makes loadChannelDetails keep currentChannel.
            loadChannelDetails(PlaybackState.currentChannel?.takeIf { it.playlistId == playlistId && it.streamId == streamId })
            lifecycleScope.launch(Dispatchers.IO) { recordHistory() }
            lifecycleScope.launch { updateRecentChannels(this@PlayerActivity) }
        } else if (!contentId.isNullOrBlank()) {
            // Library titles with a content id continue from their saved resume point.
            resumeSavedPosition(exo)
        }
    }

    /**
     * A live player takes over the shared slot: the old shared player is released through
     * PlaybackState, a recovery controller and an event forwarder are installed, and the ids are
     * recorded for later reuse checks. A non-live player stays private to this activity.
     */
    private fun createOwnPlayer(): ExoPlayer {
        val exo = PlayerFactory.createPlayer(this, userAgent, requestHeaders = requestHeaders)
        if (isLive) {
            PlaybackState.release(true)
            PlaybackState.player = exo
            PlaybackState.playerListener = PlaybackRecoveryController(exo)
            exo.addListener(tv.mitalin.iptv.util.PlayerEventForwarder(exo))
            PlaybackState.lastPositionMs = playlistId
            PlaybackState.lastErrorCode = streamId
        }
        return exo
    }

    /**
     * The three listeners move only when the player changes, so attaching the same player twice
     * does not register them twice.
     */
    private fun attachPlayer(exo: ExoPlayer) {
        if (player !== exo) {
            player?.removeListener(errorListener)
            player?.removeListener(eventListener)
            player?.removeAnalyticsListener(analyticsListener)
            exo.addListener(errorListener)
            exo.addListener(eventListener)
            exo.addAnalyticsListener(analyticsListener)
            // The recovery controller of the shared player reports into the same status pill.
            if (PlaybackState.player === exo) PlaybackState.playerListener?.attachView(playbackStatus)
        }
        player = exo
        if (PlaybackState.player === exo) {
            // The shared player is handed over through PlaybackState with its previous view, so it
            // can move to this view; a private player is set on the view directly.
            PlaybackState.attachPlayerView(exo, playerView, PlaybackState.playerView, false)
        } else {
            playerView.player = exo
        }
    }

    /** Loads [url] into [exo] with the request headers of this stream and starts it. */
    fun preparePlayer(exo: ExoPlayer, url: String, contentId: String?) {
        // A blank url shows the loading error and prepares nothing, so the player stays in
        // whatever state the caller left it.
        if (url.isBlank()) {
            PlayerUiCallback(WeakReference(playbackStatus), 2).invoke(getString(R.string.error_loading_channel))
            return
        }
        val headers = requestHeaders
        if (headers.isNullOrEmpty()) {
            // The media id falls back to the url when there is no content id.
            exo.setMediaItem(MediaItem.Builder().setUri(url).setMediaId(contentId ?: url).build())
        } else {
            // Only with headers does the source come from PlayerFactory, since a plain MediaItem
            // cannot carry them.
            exo.setMediaSource(PlayerFactory.createPlaybackSource(this, Uri.parse(url), userAgent, headers, null, null, null))
        }
        // Only the shared player records its url in PlaybackState, which resolveActivePlaybackUrl
        // reads first.
        if (PlaybackState.player === exo) PlaybackState.streamUrl = url
        exo.prepare()
        exo.playWhenReady = true
        // Runs after prepare, so any recovery from this point retunes the new url.
        registerRetune(exo)
        PlayerUiCallback(WeakReference(playbackStatus), 2).invoke(getString(R.string.player_loading))
        // The stall monitor starts again for every stream.
        mainHandler.post(app.player.UiActionRunnable(this, 8))
    }

    /**
     * Tells the recovery of [exo] how to retune it: a portal channel's link is resolved again (a
     * fresh link when the controller asks for one), any other stream is prepared again.
     */
    private fun registerRetune(exo: ExoPlayer) {
        // Nothing is registered unless the recovery controller belongs to exactly this player.
        val controller = PlaybackState.playerListener?.takeIf { PlaybackState.player === exo } ?: return
        controller.onSourcePrepared {
            val portalUrl = currentChannel?.streamUrl.orEmpty()
            val link = resolveActivePlaybackUrl()
            // Only a channel whose address starts with the stalker: prefix, and for which the
            // controller asks for a fresh token given the token query parameter of the link now
            // playing, is resolved again; every other retune just prepares the same source.
            if (portalUrl.startsWith("stalker:") && controller.shouldRefreshPortalToken(portalUrl, Uri.parse(link).getQueryParameter("token"))) {
                lifecycleScope.launch {
                    // The controller's userTuneCount is passed along with the ids and the link, so
                    // the resolve can tell which tune it belongs to.
                    app.player.resolveChannelCoroutine(portalUrl, this@PlayerActivity, controller, controller.userTuneCount, exo, playlistId, streamId, link, contentId.orEmpty())
                }
            } else {
                exo.prepare()
            }
        }
    }

    /**
     * Plays the archive [catchup] here (a programme opened from the guide over the player), from
     * its start offset; [fromLive] when the programme still airs.
     */
    fun startPlayback(catchup: tv.mitalin.iptv.data.CatchupPlayback, fromLive: Boolean) {
        // Does nothing before a player exists.
        val exo = player ?: return
        archiveFromLive = fromLive
        // The catch-up offset arrives in seconds and is passed on in ms, for example 120 as
        // 120,000.
        playProgramme(this, exo, catchup.programme, catchup, catchup.programme.startUnix, catchup.initialPositionSeconds * 1000L)
        if (catchup.userAgent.isNotBlank()) userAgent = catchup.userAgent
    }

    /** Retries the stream on [url], keeping the channel (a backup host of the playlist). */
    fun switchStreamUrl(exo: ExoPlayer, url: String) {
        // The channel stays the same, and the set of tried hosts is kept, so successive backup
        // hosts are not repeated.
        streamUrl = url
        exo.stop()
        preparePlayer(exo, url, contentId)
    }

    /** No backup host is left: the duplicate of the channel on another source is tried. */
    fun handleStreamFailure(exo: ExoPlayer): Boolean {
        // Falls back to the shared channel when none is set here; without either, or for non-live
        // playback, it returns false.
        val channel = currentChannel ?: PlaybackState.currentChannel ?: return false
        if (!isLive) return false
        lifecycleScope.launch { StreamFallbackSwitcher(this@PlayerActivity, exo, channel).switchFallback() }
        // True means the fallback was launched, not that it succeeded.
        return true
    }

    fun tryPlayStream() {
        player?.let { if (!it.isPlaying) it.play() }
    }

    /**
     * Only live streams with a url may be retried.
     */
    fun canRetryPlayback(): Boolean = isLive && streamUrl.isNotBlank()

    fun cancelPendingPlayback() {
        pendingRequestId.incrementAndGet()
        programmeJob?.cancel()
    }

    /**
     * Stops without releasing, so the same player can be prepared again.
     */
    fun releasePlayback() {
        cancelPendingPlayback()
        player?.stop()
    }

    // ── Channel switching ───────────────────────────────────────────────────

    /** Plays [channel] in place of the current one. */
    fun switchToChannel(channel: Channel, source: TuneSource?, stalkerUrl: String?) {
        val exo = player ?: return
        // A zap out of the group shown (a PL_CAT_ key) shows the new channel's group instead.
        val groupKey = "PL_CAT_${channel.playlistId}_${channel.categoryId}"
        // Only a group key that differs from the new channel's group, for a channel that has a
        // category, is replaced. Showing PL_CAT_3_10 and zapping to a channel in playlist 3,
        // category 12, gives PL_CAT_3_12; the name comes from the catalogue cache, or the category
        // id when the cache has none.
        if (guideCategoryId.startsWith("PL_CAT_") && guideCategoryId != groupKey && channel.categoryId.isNotBlank()) {
            guideCategoryId = groupKey
            val sourceName = tv.mitalin.iptv.data.CatalogueCache(this).getCategories(channel.playlistId)?.firstOrNull { it.categoryId == channel.categoryId }?.categoryName
            categoryName = tv.mitalin.iptv.data.GroupSettingsStore(this).getDisplayName(channel.playlistId, channel.categoryId, sourceName ?: channel.categoryId)
        }
        // The channel is stored both here and in PlaybackState, so other screens see the same
        // channel.
        currentChannel = channel
        PlaybackState.currentChannel = channel
        playlistId = channel.playlistId
        streamId = channel.streamId
        channelName = channel.name
        channelLogoUrl = channel.preferredLogoUrl
        streamUrl = channel.streamUrl
        isLive = true
        isTimeshift = false
        triedBackupHosts.clear()
        // When stalkerUrl is given, its origin seeds the tried hosts and it is the url played
        // below; otherwise the channel's own url is used.
        tv.mitalin.iptv.data.IptvSettings.extractOrigin(stalkerUrl ?: channel.streamUrl)?.let { triedBackupHosts.add(it) }
        // Keeps the shared player's recorded ids matching, so a later start with the shared flag
        // for this channel reuses it.
        if (PlaybackState.player === exo) {
            PlaybackState.lastPositionMs = channel.playlistId
            PlaybackState.lastErrorCode = channel.streamId
            PlaybackState.mediaSessionHolder = null
        }
        updateChannelTitle(channel.num, channel.name)
        // Read before stopping, because the stop and restart can change what the controller shows.
        val controlsUp = playerView.isControllerFullyVisible
        // The view would bring the controls up itself while the stream restarts: the zap decides below.
        val autoShow = playerView.controllerAutoShow
        playerView.controllerAutoShow = false
        // Stopped first so the old stream does not keep playing while the new one prepares.
        exo.stop()
        preparePlayer(exo, stalkerUrl ?: channel.streamUrl, null)
        playerView.controllerAutoShow = autoShow
        loadChannelDetails(channel)
        lifecycleScope.launch(Dispatchers.IO) { recordHistory() }
        lifecycleScope.launch { updateRecentChannels(this@PlayerActivity) }
        // A zap through the group shows the channel name only with "Show channel name pop-up when zapping"; without it
        // the controls stay as they were.
        if (source == TuneSource.IN_ACTIVE_GROUP && !AppearanceSettings(this).preferences.getBoolean("show_channel_zap_popup", true)) {
            // Hidden, they stay so when the new stream is ready (PlayerEventListener shows them for a focus target).
            if (!controlsUp) { playerView.hideController(); focusViewId = -1 }
        } else if (source != TuneSource.PLAYER_RECENT_STRIP) playerView.showController()
    }

    /** Plays the channel the picker returned, by its ids. */
    suspend fun switchToChannel(playlistId: Long, streamId: Int, channelName: String, channelLogoUrl: String?, channelStreamUrl: String) {
        // The playlist and then the cached channel are looked up off the main thread.
        val channel = withContext(Dispatchers.IO) {
            AppDatabase.getInstance(this@PlayerActivity).playlistDao().getById(playlistId)?.let {
                tv.mitalin.iptv.data.ChannelCache.getInstance(this@PlayerActivity).getChannel(it, streamId)
            }
        } ?: Channel(streamId, channelName, channelLogoUrl, "", null, 0, channelStreamUrl, playlistId = playlistId)
        switchToChannel(channel, null, null)
    }

    fun openChannel(channel: Channel) = switchToChannel(channel, null, null)

    fun playChannelAt(index: Int, fromStrip: Boolean) {
        // An index outside the strip does nothing.
        val tile = recentChannelAdapter.items.getOrNull(index) ?: return
        switchToChannel(tile.channel, if (fromStrip) TuneSource.PLAYER_RECENT_STRIP else null, null)
    }

    /** Zaps [offset] channels up (negative) or down within the channel's group, wrapping around. */
    fun startProgrammeLoad(offset: Int, fromControls: Boolean) {
        // Catch-up and titles do not zap.
        if (!isLive || isChannelSwitchLocked) return
        // Cancelling means only the latest press tunes. Two quick presses down, before the first
        // has resolved, both start from the same streamId and land one channel down, not two.
        programmeJob?.cancel()
        // The channel list is taken before the coroutine starts, so a later change to it does not
        // affect this zap.
        val channels = PlaybackState.channelList.orEmpty()
        programmeJob = lifecycleScope.launch {
            val next = AdjacentChannelResolver(offset, streamId, playlistId, guideCategoryId, currentChannel?.categoryId.orEmpty(), channels, this@PlayerActivity, true).resolve()
            // A null result, or one that is not a Channel, leaves the current channel playing.
            val channel = next?.first as? Channel ?: return@launch
            // A portal channel keeps its stalker: address and plays the link resolved for it.
            switchToChannel(next.second?.let { channel.copy(streamUrl = it) } ?: channel, TuneSource.IN_ACTIVE_GROUP, next.second?.let { channel.streamUrl })
        }
    }

    /** The channels watched lately, newest first, without the one playing. */
    private suspend fun recordHistory() {
        // Falls back to the shared channel, but skips recording when that channel's ids are not
        // the ones now playing.
        val channel = currentChannel ?: PlaybackState.currentChannel ?: return
        if (channel.playlistId != playlistId || channel.streamId != streamId) return
        val dao = AppDatabase.getInstance(this).channelHistoryDao()
        // The unique id, for example 3-42, is the same for every visit to a channel, so the upsert
        // replaces its earlier row instead of adding one.
        dao.upsert(
            ChannelHistoryEntity(
                uniqueId = "${channel.playlistId}-${channel.streamId}",
                playlistId = channel.playlistId,
                streamId = channel.streamId,
                name = channel.name,
                logoUrl = channel.logoUrl,
                categoryId = channel.categoryId,
                tvgId = channel.tvgId,
                tvArchive = channel.tvArchive,
                tvArchiveDuration = channel.tvArchiveDuration,
                streamUrl = channel.streamUrl,
                lastWatchedUnix = System.currentTimeMillis() / 1000,
            )
        )
        // Called after the upsert, so the newest entry survives the pruning.
        dao.pruneToLimit()
    }

    // ── Overlay ─────────────────────────────────────────────────────────────

    /** Loads the channel's name, group and now/next programme into the overlay. */
    fun loadChannelDetails(channel: Channel?) {
        // A null channel keeps the current one, and EpgRefreshJob is told whether a channel was
        // given.
        if (channel != null) currentChannel = channel
        lifecycleScope.launch {
            EpgRefreshJob(this@PlayerActivity, playlistId, streamId, channel != null, programmeStartUnix, programmeEndUnix, guideCategoryId, playlistId).refresh()
        }
    }

    fun updateChannelTitle(number: Int, name: String) {
        // A positive number goes before the name with two spaces (12 and "News" give "12  News");
        // 0 or less shows the name alone.
        findViewById<TextView?>(R.id.player_title)?.text = if (number > 0) "$number  $name" else name
        findViewById<TextView?>(R.id.player_title_secondary)?.text = categoryName
    }

    fun updatePoster(logoUrl: String?, subtitle: String?) {
        // Only stores the logo url.
        channelLogoUrl = logoUrl
        findViewById<TextView?>(R.id.player_title_secondary)?.text = subtitle ?: categoryName
    }

    fun updateTimeRange(startUnix: Long, endUnix: Long) {
        val view = findViewById<TextView?>(R.id.overlayTime) ?: return
        // An unknown start or an end not after the start clears the text.
        if (startUnix <= 0 || endUnix <= startUnix) {
            view.text = ""
            return
        }
        // HH:mm in the device's default locale and time zone.
        val format = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        view.text = format.format(java.util.Date(startUnix * 1000)) + " – " + format.format(java.util.Date(endUnix * 1000))
        // The bar uses the programmeStartUnix and programmeEndUnix fields, not these arguments.
        updateProgress()
    }

    fun showNextProgramme(title: String, startUnix: Long, endUnix: Long) {
        // Set before the view lookup, so it stays right even in a layout without the view.
        hasNextProgramme = title.isNotBlank()
        val view = findViewById<TextView?>(R.id.overlayPublisher) ?: return
        if (!hasNextProgramme) {
            view.text = ""
            return
        }
        val format = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        // The string resource combines the start time and the title.
        view.text = getString(R.string.player_next_programme, format.format(java.util.Date(startUnix * 1000)), title)
    }

    /** Moves the programme progress bar to now. */
    fun updateProgress() {
        val bar = findViewById<ProgressBar?>(R.id.overlayProgress) ?: return
        val span = programmeEndUnix - programmeStartUnix
        // An unknown or empty window resets the bar.
        if (span <= 0) {
            bar.progress = 0
            return
        }
        val now = System.currentTimeMillis() / 1000
        bar.max = 1000
        // Start 1,000, end 4,600 and now 1,900 give a span of 3,600 and (900 × 1,000) / 3,600 =
        // 250 of 1,000; times outside the window clamp to 0 or 1,000.
        bar.progress = (((now - programmeStartUnix).coerceIn(0, span) * 1000) / span).toInt()
        findViewById<SeekBar?>(R.id.overlaySeek)?.let { it.max = 1000; it.progress = bar.progress }
    }

    /** Refreshes the overlay once its programme has ended. */
    fun refreshStatus() {
        // Checked by the tick, and only once the end has passed.
        if (isLive && programmeEndUnix > 0 && System.currentTimeMillis() / 1000 >= programmeEndUnix) {
            // The window is cleared so this does not fire again before the new programme's times
            // arrive.
            programmeStartUnix = 0
            programmeEndUnix = 0
            loadChannelDetails(currentChannel)
        }
    }

    fun updateStreamInfo(exo: ExoPlayer) {
        val format = exo.videoFormat
        // For example "1920×1080"; blank when there is no video format or its height is unknown.
        val info = if (format != null && format.height > 0) "${format.width}×${format.height}" else ""
        findViewById<TextView?>(R.id.text_info)?.text =
            if (settings.isShowDiagnosticsOverlay()) getString(R.string.player_diagnostics, info, fallbackBitrateKbps, activeOverlayMode) else info
    }

    fun updateRemainingTime(nowMs: Long) {
        val view = findViewById<TextView?>(R.id.duration) ?: return
        // durationMs is the wall-clock end, so 125,000 ms left gives 125 s, shown as 2 minutes and
        // 5 seconds; past the end it stays at 0.
        val left = ((durationMs - nowMs) / 1000).coerceAtLeast(0)
        view.visibility = View.VISIBLE
        view.text = getString(R.string.player_sleep_remaining, left / 60, left % 60)
    }

    fun scheduleHide() {
        // The timeout comes from the panels setting each time this is called.
        if (autoHideControls) playerView.controllerShowTimeoutMs = settings.getPanelsTimeoutMs()
    }

    fun hideBanner() {
        findViewById<View?>(R.id.overlayDescription)?.visibility = View.GONE
    }

    fun restartPlaybackJob() {
        updateProgress()
    }

    fun updateClockFormat() {
        findViewById<TextView?>(R.id.text_clock)?.text =
            java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
        // The clock shows with the controls, or always with "Always show clock in player".
        findViewById<TextView?>(R.id.text_clock)?.visibility =
            if (bottomBar?.visibility == View.VISIBLE || AppearanceSettings(this).isClockAlwaysShownInPlayer()) View.VISIBLE else View.GONE
    }

    fun updatePlayPauseIcon() {
        // Follows playWhenReady rather than isPlaying, so the icon shows pause while a wanted
        // stream is buffering.
        val playing = player?.playWhenReady == true
        findViewById<android.widget.ImageView?>(R.id.btn_control_play_pause)
            ?.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
    }

    fun updateControls() = updatePlayPauseIcon()

    fun refreshChannelState() = loadChannelDetails(currentChannel)

    fun refreshCastState() = updatePlayPauseIcon()

    // ── Controls ────────────────────────────────────────────────────────────

    private fun bindControls() {
        findViewById<View?>(R.id.btn_control_play_pause)?.setOnClickListener(app.player.PlayerActionListener(this, 16))
        findViewById<View?>(R.id.btnRewind)?.setOnClickListener(app.player.PlayerActionListener(this, 18))
        findViewById<View?>(R.id.btnForward)?.setOnClickListener(app.player.PlayerActionListener(this, 20))
        findViewById<View?>(R.id.button_aspect)?.setOnClickListener { cycleAspectRatio() }
        findViewById<View?>(R.id.button_speed)?.setOnClickListener { showSpeedPicker() }
        findViewById<View?>(R.id.player_button_audio)?.setOnClickListener(app.player.PlayerActionListener(this, 12))
        findViewById<View?>(R.id.player_button_subtitles)?.setOnClickListener(app.player.PlayerActionListener(this, 14))
        findViewById<View?>(R.id.player_button_sleep)?.setOnClickListener(app.player.PlayerActionListener(this, 1))
        findViewById<View?>(R.id.player_button_info)?.setOnClickListener { showProgrammeInfo() }
        findViewById<View?>(R.id.player_button_pip)?.setOnClickListener(app.player.PlayerActionListener(this, 4))
        findViewById<View?>(R.id.btn_nav_favourites)?.setOnClickListener(app.player.PlayerActionListener(this, 2))
        findViewById<View?>(R.id.btn_nav_channels)?.setOnClickListener(app.player.PlayerActionListener(this, 7))
        findViewById<View?>(R.id.playerOverflow)?.setOnClickListener(app.player.PlayerActionListener(this, 15))
    }

    /** Shows the controls; with [autoHide] they hide again after the usual delay. */
    fun setControlsShown(autoHide: Boolean) {
        controllerShown = true
        playerView.showController()
        // Only with autoHide is the hide delay restarted.
        if (autoHide) schedulePlayerControlsHide()
    }

    /** Restarts the controller's hide delay. */
    fun schedulePlayerControlsHide() {
        // A timeout of 0 or less means the controls never hide on their own, so nothing is
        // restarted.
        if (playerView.controllerShowTimeoutMs > 0) playerView.showController()
    }

    /** Plays the channel picked in the source picker. */
    fun applyPickedChannel(picked: Channel) = switchToChannel(picked, null, null)

    /** A title row of a popup card with a close button. */
    fun addHeaderRow(card: LinearLayout, title: String, onClose: () -> Unit) {
        // The title takes the row's free width (weight 1), which pushes the close button to the
        // end.
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dpToPx(16), 0, dpToPx(8), dpToPx(8))
        }
        row.addView(TextView(this).apply {
            text = title
            setTextColor(android.graphics.Color.WHITE)
            textSize = 18f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(TextView(this).apply {
            text = "\u2715"
            setTextColor(android.graphics.Color.WHITE)
            textSize = 18f
            // Focusable so a D-pad can reach the close button.
            isFocusable = true
            setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6))
            setBackgroundResource(R.drawable.option_row_bg)
            setOnClickListener { onClose() }
        })
        card.addView(row)
    }

    /** A check box row of a popup card; [onChanged] gets each new state. */
    fun addCheckboxRow(card: LinearLayout, label: String, checked: Boolean, onChanged: (Boolean) -> Unit) {
        val box = CheckBox(this).apply {
            text = label
            isChecked = checked
            setTextColor(android.graphics.Color.WHITE)
            setBackgroundResource(R.drawable.option_row_bg)
            setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            setOnCheckedChangeListener { _, isChecked -> onChanged(isChecked) }
        }
        // Each row fills the card's width.
        card.addView(box, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** The intent of the player kept floating in picture-in-picture. */
    fun buildFloatingIntent(): Intent = buildReturnIntent(this).putExtra("extra_enter_tv_pip_immediately", true)

    /** Keeps playing in a floating window; without picture-in-picture the player reopens from [intent]. */
    fun startFloatingServiceAndFinish(intent: Intent) {
        // When picture-in-picture is entered, the activity stays open; otherwise the intent is
        // started and this activity finishes.
        if (tryEnterPictureInPicture()) return
        startActivity(intent)
        finish()
    }

    fun togglePlayback() {
        val exo = player ?: return
        // Also updates the icon, because the view does not refresh it here.
        if (exo.playWhenReady) exo.pause() else exo.play()
        updatePlayPauseIcon()
    }

    /**
     * The setting is in seconds.
     */
    fun seekStepMs(): Long = settings.getSeekStepSeconds() * 1000L

    fun seekRelative(deltaMs: Long) {
        val exo = player ?: return
        // Live streams that cannot seek ignore the request.
        if (!exo.isCurrentMediaItemSeekable) return
        // An unknown duration leaves no upper bound; a position of 5,000 ms and a delta of -10,000
        // ms seek to 0.
        val duration = exo.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
        exo.seekTo((exo.currentPosition + deltaMs).coerceIn(0L, duration))
    }

    fun seekWithKey(keyCode: Int, deltaMs: Long) = seekRelative(deltaMs)

    fun restartPlayback() {
        val exo = player ?: return
        // A stream that cannot seek is prepared again from its url instead of seeking to 0.
        if (exo.isCurrentMediaItemSeekable) exo.seekTo(0) else switchStreamUrl(exo, streamUrl)
    }

    /** Back to the live edge; a catch-up tunes the channel live. */
    fun resumePlayback() {
        val exo = player ?: return
        // A catch-up returns to live by looking the channel up by its ids with a blank fallback
        // url.
        if (isTimeshift) { lifecycleScope.launch { switchToChannel(playlistId, streamId, channelName, channelLogoUrl, "") }; return }
        // Only a live or dynamic item jumps to its default position, the live edge.
        if (exo.isCurrentMediaItemDynamic || exo.isCurrentMediaItemLive) exo.seekToDefaultPosition()
        exo.play()
    }

    fun isTimeshiftActive(): Boolean = isTimeshift

    fun timeshiftPosition(): Long = timeshiftStartSec * 1000L + (player?.currentPosition ?: 0L)

    fun seekToTimeshift(epochMs: Long) {
        // The inverse of timeshiftPosition; a time before the programme start seeks to 0.
        player?.seekTo((epochMs - timeshiftStartSec * 1000L).coerceAtLeast(0L))
    }

    fun seekArchiveToEpochMs(epochMs: Long) = seekToTimeshift(epochMs)

    fun seekToEpochMs(positionMs: Long) {
        player?.seekTo(positionMs.coerceAtLeast(0L))
    }

    /**
     * An unknown duration is negative in ExoPlayer and clamps to 0.
     */
    fun getDurationSec(): Long = (player?.duration ?: 0L).coerceAtLeast(0L) / 1000

    fun updateTimeLabels() = updateProgress()

    /** Cycles fit, fill and zoom. */
    fun cycleAspectRatio() {
        // Wraps after the last option: Zoom goes back to Fit.
        aspectIndex = (aspectIndex + 1) % ASPECT_RATIO_OPTIONS.size
        playerView.resizeMode = ASPECT_RATIO_OPTIONS[aspectIndex].second
        Toast.makeText(this, ASPECT_RATIO_OPTIONS[aspectIndex].first, Toast.LENGTH_SHORT).show()
    }

    fun showSpeedPicker() {
        // Labels such as "0.5×", matching the SPEEDS indices.
        val labels = SPEEDS.map { "${it}×" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.speed)
            .setSingleChoiceItems(labels, speedIndex) { dialog, which ->
                speedIndex = which
                // Sets the speed with the default pitch.
                player?.playbackParameters = PlaybackParameters(SPEEDS[which])
                dialog.dismiss()
            }
            .show()
    }

    fun showAudioTrackPicker() = showTrackPicker(C.TRACK_TYPE_AUDIO, getString(R.string.audio))

    fun showSubtitlePicker() = showTrackPicker(C.TRACK_TYPE_TEXT, getString(R.string.subtitles))

    /** Lists the tracks of [type]; picking one overrides the selection, "Off" disables subtitles. */
    private fun showTrackPicker(type: Int, title: String) {
        val exo = player ?: return
        val options = ArrayList<Pair<String, Pair<Tracks.Group, Int>?>>()
        // Only subtitles get an "Off" row, and it comes first.
        if (type == C.TRACK_TYPE_TEXT) options.add(getString(R.string.off) to null)
        for (group in exo.currentTracks.groups) {
            if (group.type != type) continue
            for (i in 0 until group.length) {
                // Tracks the device cannot play are left out.
                if (!group.isTrackSupported(i)) continue
                val format = group.getTrackFormat(i)
                // The label falls back from the track label to its language, then to "unknown".
                val label = format.label ?: format.language ?: getString(R.string.unknown)
                options.add(label to (group to i))
            }
        }
        // A list holding only "Off" counts as empty, so subtitles without tracks show the toast
        // instead.
        if (options.isEmpty() || options.all { it.second == null }) {
            Toast.makeText(this, R.string.no_tracks, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(options.map { it.first }.toTypedArray()) { _, which ->
                val choice = options[which].second
                val builder = exo.trackSelectionParameters.buildUpon()
                if (choice == null) {
                    // "Off" disables the whole track type rather than clearing an override.
                    builder.setTrackTypeDisabled(type, true)
                } else {
                    builder.setTrackTypeDisabled(type, false)
                        .setOverrideForType(TrackSelectionOverride(choice.first.mediaTrackGroup, choice.second))
                }
                exo.trackSelectionParameters = builder.build()
            }
            .show()
    }

    /** Picks a subtitle track by index, or turns subtitles off with a null [trackIndex]. */
    fun selectSubtitleTrack(groupIndex: Int, trackIndex: Int?) {
        val exo = player ?: return
        // The group index counts only text groups, so 0 is the first subtitle group even when
        // audio and video groups come first.
        val groups = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        val builder = exo.trackSelectionParameters.buildUpon()
        val group = groups.getOrNull(groupIndex)
        // An index outside the list turns subtitles off, just as a null track does.
        if (trackIndex == null || group == null) {
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
        }
        exo.trackSelectionParameters = builder.build()
    }

    /** Applies the preferred subtitle language once the stream is ready. */
    fun selectSubtitleTrack(exo: ExoPlayer) {
        // Only the preferred language is set; subtitles already disabled stay disabled.
        if (!settings.isShowSubtitlesByDefault()) return
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setPreferredTextLanguage(settings.getPreferredSubtitleLanguage())
            .build()
    }

    fun selectVideoQuality(option: LiveTrackOption) {
        val exo = player ?: return
        // Manual video overrides are cleared first, so the size limit decides.
        val builder = exo.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        // The height follows the × in meta: "1920×1080" gives 1080 and a maximum height of 1080.
        // No × or no number clears the limits.
        val height = option.meta?.substringAfter('×', "")?.toIntOrNull()
        if (height != null) builder.setMaxVideoSize(Int.MAX_VALUE, height) else builder.clearVideoSizeConstraints()
        exo.trackSelectionParameters = builder.build()
    }

    /** The sleep timer: playback pauses when the chosen time has passed. */
    fun showSleepTimerPicker() {
        // 0 means off; the other values are minutes.
        val minutes = intArrayOf(0, 15, 30, 60, 90, 120)
        val labels = minutes.map { if (it == 0) getString(R.string.off) else getString(R.string.player_sleep_minutes, it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.player_sleep_timer)
            .setItems(labels) { _, which ->
                controlsHandler.removeCallbacksAndMessages(null)
                if (minutes[which] == 0) {
                    durationMs = 0L
                    findViewById<View?>(R.id.duration)?.visibility = View.GONE
                } else {
                    // 30 minutes sets the end to now plus 1,800,000 ms.
                    durationMs = System.currentTimeMillis() + minutes[which] * 60_000L
                    controlsHandler.post(progressUpdater)
                }
            }
            .show()
    }

    /** The sleep timer's countdown: updates the remaining time every second until it ends. */
    val progressUpdater: Runnable by lazy { PlayerTickRunnable(this, 1) }

    /** Channel, programme and stream details. */
    fun showProgrammeInfo() {
        // The dialog reads the texts back from the overlay views, so it shows what the overlay
        // shows.
        val now = findViewById<TextView?>(R.id.epgOverlayCurrentProgram)?.text?.toString().orEmpty()
        val description = findViewById<TextView?>(R.id.overlayDescription)?.text?.toString().orEmpty()
        val video = player?.videoFormat
        val lines = buildList {
            add(channelName)
            if (categoryName.isNotBlank()) add(categoryName)
            if (now.isNotBlank()) add(now)
            findViewById<TextView?>(R.id.overlayTime)?.text?.toString()?.takeIf { it.isNotBlank() }?.let { add(it) }
            if (description.isNotBlank()) add(description)
            // Width, height and MIME type of the video track, when there is one.
            if (video != null) add("${video.width}×${video.height} ${video.sampleMimeType.orEmpty()}")
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.player_info)
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /** The player options: aspect, speed, tracks, sleep timer, info and the other player actions. */
    fun showChannelOptions() {
        // The player's other actions, each run as its control would (PlayerActionListener kind).
        fun action(kind: Int): () -> Unit = { app.player.PlayerActionListener(this, kind).onClick(playerView) }
        val actions = listOf<Pair<String, () -> Unit>>(
            getString(R.string.player_aspect) to { cycleAspectRatio() },
            getString(R.string.speed) to { showSpeedPicker() },
            getString(R.string.audio) to { showAudioTrackPicker() },
            getString(R.string.subtitles) to { showSubtitlePicker() },
            getString(R.string.player_sleep_timer) to { showSleepTimerPicker() },
            getString(R.string.player_info) to { showProgrammeInfo() },
            getString(R.string.player_rewind) to action(0),
            getString(R.string.player_settings) to action(3),
            getString(R.string.player_multiview) to action(5),
            getString(R.string.player_sources) to action(6),
            getString(R.string.player_catchup_history) to action(8),
            getString(R.string.search_title) to action(10),
            getString(R.string.player_video_quality) to action(11),
            getString(R.string.audio_delay) to action(13),
            getString(R.string.player_restart) to action(17),
            getString(R.string.player_go_live) to action(21),
            getString(R.string.menu_record) to action(22),
            getString(R.string.player_more) to action(23),
        )
        AlertDialog.Builder(this)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    fun addToFavourites() {
        // Uses the same "playlistId-streamId" id as the history entries.
        val channel = currentChannel ?: PlaybackState.currentChannel ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            addFavourite(
                AppDatabase.getInstance(this@PlayerActivity).favouriteDao(), "${channel.playlistId}-${channel.streamId}",
                this@PlayerActivity, channel.name, channel.streamUrl, channel.preferredLogoUrl.orEmpty(), 0,
            )
        }
    }

    /** Starts or stops a recording of the playing channel, as the guide's Record does. */
    fun toggleRecording() {
        // Without a valid entitlement, only the upsell shows.
        if (!EntitlementManager(this).isEntitlementValid()) {
            DialogHelper.showPremiumUpsell(this, "Live TV Recording")
            return
        }
        val channel = currentChannel ?: PlaybackState.currentChannel ?: return
        // The ViewModel comes from this activity's store, so it is shared with anything else in
        // the activity that asks for it.
        val menu = app.epg2.ChannelMenu(this, androidx.lifecycle.ViewModelProvider(this)[app.playlist.HomeViewModel::class.java], {}, {})
        app.epg2.RecordingToggleAction(menu, channel, null, System.currentTimeMillis() / 1000, 1).invoke()
    }

    fun openInExternalPlayer() {
        // The url is handed over as a generic video type.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(streamUrl), "video/*")
        // Any exception from starting the chooser is swallowed.
        runCatching { startActivity(Intent.createChooser(intent, getString(R.string.external_player))) }
    }

    fun openMultiview(channel: Channel?) {
        if (!EntitlementManager(this).isEntitlementValid()) {
            DialogHelper.showPremiumUpsell(this, "Multiview")
            return
        }
        // With no argument and no current channel, nothing opens.
        val target = channel ?: currentChannel ?: return
        startActivity(MultiviewActivity.intent(this, target.playlistId, target.streamId))
    }

    /** Picture-in-picture, when the device offers it. */
    fun tryEnterPictureInPicture(): Boolean {
        // Picture-in-picture needs API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false
        val params = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
        // Failing to enter it counts as false instead of throwing.
        return runCatching { enterPictureInPictureMode(params) }.getOrDefault(false)
    }

    fun setUiHidden(hidden: Boolean) {
        if (hidden) playerView.hideController() else playerView.showController()
    }

    fun switchPlayerLayout(compact: Boolean) {
        // A compact layout turns the controller off completely.
        playerView.useController = !compact
    }

    fun showPlayerLayout() = cycleAspectRatio()

    // ── Guide overlay and panels ────────────────────────────────────────────

    fun showGuideOverlay() {
        guideVisible = true
        // The overlay is built once, added over the whole player area, wired to its callbacks and
        // then reused; each later call only binds the current channel.
        val overlay = guideOverlay ?: FullscreenGuideOverlay(this, null).apply {
            (playerView.parent as ViewGroup).addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            onChannelSelected = { channel -> app.tracking.DispatchLambda(this@PlayerActivity, 14, this@PlayerActivity).invoke(channel) }
            // Picking an archive programme closes the guide before playback is handed on.
            onArchiveSelected = { channel, programme -> hideGuideOverlay(); app.addon.ui.KeyNavLambda(3, this@PlayerActivity).invoke(channel, programme, { unlockedCategories() }) }
            onOpenMultiview = { channel -> hideGuideOverlay(); openMultiview(channel) }
            onDismiss = { hideGuideOverlay() }
            initialize(this@PlayerActivity)
            findViewById<View?>(R.id.guideTvRailToggle)?.setOnClickListener(app.cast.TargetClickDispatcher(5, this))
        }.also { guideOverlay = it }
        // Updated on every show, so the guide opens at the channel now playing.
        overlay.bindPlaybackAnchor(playlistId, streamId)
        overlay.requestFocus()
    }

    fun hideGuideOverlay() {
        guideVisible = false
        // The overlay is reset but stays in the hierarchy for the next show.
        guideOverlay?.resetOverlay()
        // Focus goes back to the player, so keys stop reaching the hidden guide.
        playerView.requestFocus()
    }

    fun dismissGuide() = hideGuideOverlay()

    fun ensureMetadataLoaded() {
        // Details load again when the name or the programme end is missing.
        if (channelName.isBlank() || programmeEndUnix <= 0) loadChannelDetails(currentChannel)
    }

    fun restoreLocalPlayback(): Boolean {
        // Returns true only once after each setControlsShown.
        if (!controllerShown) return false
        controllerShown = false
        return true
    }

    fun setSidePanelVisible(isVisible: Boolean) {
        // Needs onCreate to have run, since the list is lateinit.
        recyclerRecentChannels.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun showNavigationPanel() = setSidePanelVisible(true)

    fun showControlsIfTelevision() {
        if (isTelevision()) playerView.showController()
    }

    /**
     * Titles and catch-up get transport controls; live channels do not.
     */
    fun shouldShowTransportControls(): Boolean = !isLive || isTimeshift

    fun toggleControls() {
        if (playerView.isControllerFullyVisible) playerView.hideController() else playerView.showController()
    }

    fun setFocusLock(locked: Boolean) {
        isChannelSwitchLocked = false
        playerView.isFocusable = true
    }

    fun isOverlayShowing(): Boolean = guideVisible || playerView.isControllerFullyVisible

    /**
     * Checks whether the view is inside the guide overlay; false when no overlay exists.
     */
    fun isInsideOverlay(view: View?): Boolean = view != null && guideOverlay != null && isDescendant(view, guideOverlay)

    fun isInRecentChannels(view: View?): Boolean = view != null && isDescendant(view, recyclerRecentChannels)

    /**
     * Walks up the parents, counting the view itself; the walk ends at the first parent that is
     * not a View, such as the window root.
     */
    private fun isDescendant(view: View, ancestor: View?): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === ancestor) return true
            current = current.parent as? View
        }
        return false
    }

    fun getFocusedView(): View? = currentFocus

    fun currentFocusedView(): View? = currentFocus

    fun restartHideTimer() {
        // Calling showController on controls already up restarts their hide delay.
        if (playerView.isControllerFullyVisible) playerView.showController()
    }

    fun focusListItem(kind: Int, position: Int) {
        // A position that is not laid out has no view holder, so nothing takes focus.
        recyclerRecentChannels.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
    }

    fun saveRecentScrollPosition() {
        recentChannelPosition = recentScrollIndex
    }

    fun isTelevision(): Boolean {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Any one of the UI mode or the two features marks a television.
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    /**
     * The result is truncated toward zero.
     */
    fun dpToPx(dp: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

    fun applyImageSize(width: Int, height: Int) {
        findViewById<View?>(R.id.image_logo)?.layoutParams?.let { lp ->
            if (height > 0) lp.width = lp.height * width / height
        }
    }

    fun loadLogo(url: String?, fallback: String?, key: String?, autoPlay: Boolean) {
        // Only stores the key and the url, taking the fallback when url is null.
        lastOverlayKey = key
        channelLogoUrl = url ?: fallback
    }

    fun placeOverlay(offsetX: Int, offsetY: Int) {
        guideOverlay?.translationX = offsetX.toFloat()
        guideOverlay?.translationY = offsetY.toFloat()
    }

    /** Whether the stall monitor ([app.player.PlaybackMonitor]) may run; off stops it. */
    @set:JvmName("assignMonitoringActive")
    var monitoringActive = false

    fun setMonitoringActive(active: Boolean) {
        monitoringActive = active
        // Turning it off also cancels a monitor already running.
        if (!active) app.player.PlaybackMonitor.cancel(this)
    }

    fun shouldMonitorPlayback(): Boolean = isLive && !isFinishing

    fun getPlaybackTimeMs(): Long = player?.currentPosition ?: 0L

    /**
     * The url the shared player was last prepared with wins over this activity's own.
     */
    fun resolveActivePlaybackUrl(): String = PlaybackState.streamUrl ?: streamUrl

    /** The intent that brings the player back after picture-in-picture. */
    fun buildReturnIntent(context: Context): Intent =
        Intent(context, javaClass).putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("extra_stream_url", resolveActivePlaybackUrl()).putExtra("extra_playlist_id", playlistId).putExtra("extra_stream_id", streamId)
            .putExtra("extra_channel_name", channelName).putExtra("extra_channel_logo_url", channelLogoUrl).putExtra("extra_is_timeshift", isTimeshift)

    fun onArchiveEnded(nowMs: Long) {
        val channel = currentChannel ?: return
        // Only a catch-up that began from live returns to the channel; any other archive stays
        // where it ended.
        if (archiveFromLive) switchToChannel(channel, null, null)
    }

    // ── Resume ──────────────────────────────────────────────────────────────

    /** Saves where a title stopped; a live channel keeps only its history entry. */
    fun saveResumeState() {
        val exo = player ?: return
        // Only titles with a content id save a position.
        val key = contentId?.takeIf { it.isNotBlank() } ?: return
        // An unknown or zero duration saves nothing.
        val duration = exo.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: return
        val position = exo.currentPosition
        @Suppress("OPT_IN_USAGE")
        GlobalScope.launch(Dispatchers.IO) { saveResumeCoroutine(this@PlayerActivity, key, duration, position) }
    }

    private fun resumeSavedPosition(exo: ExoPlayer) {
        val key = contentId ?: return
        lifecycleScope.launch {
            val saved = withContext(Dispatchers.IO) { AppDatabase.getInstance(this@PlayerActivity).resumeDao().getResumePoint(key) }
            // A point past 95 % counts as finished: with a duration of 3,600,000 ms the limit is
            // 3,420,000, so a save at 3,500,000 starts from the beginning. An unknown duration
            // resumes any positive position.
            if (saved != null && saved.positionMs > 0 && (saved.durationMs <= 0 || saved.positionMs < saved.durationMs * 95 / 100)) {
                exo.seekTo(saved.positionMs)
            }
        }
    }

    /**
     * Key handling runs in a fixed order: the mapped remote buttons, then catch-up seeking, then
     * zapping, then the default dispatch; each earlier stage that claims a key stops the rest.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Settings -> Remote control: the TV guide page's mapping while the guide overlay shows, the Player page's otherwise.
        val button = remoteKeyMapper.getButtonName(event.keyCode)
        if (button != null && (if (guideVisible) remoteKeyMapper.handleKey(event, "guide", button, "guide_long", { app.home.channels.RemoteKeyHandler(this, 4)(it) as Boolean }, { app.home.channels.RemoteKeyHandler(this, 5)(it) })
            else remoteKeyMapper.handleKey(event, "player", button, "player_long", { app.home.channels.RemoteKeyHandler(this, 6)(it) as Boolean }, { app.home.channels.RemoteKeyHandler(this, 7)(it) }))) return true
        // Its seeking switches: Left/Right and RW/FF (media keys or the D-pad) seek a catch-up by the skip step, Left also a
        // live channel that has catch-up; the key's release is kept from the controls, which the D-pad moves among when up.
        if (!guideVisible && !playerView.isControllerFullyVisible) {
            // With catch-up and the preference on, the rewind/fast-forward mode decides the keys:
            // mode 0 uses the media keys, mode 1 uses Left and Right. Left and Right also seek
            // when seek-with-Left/Right is set.
            val rwFf = isTimeshift && remoteKeyMapper.prefs.getBoolean("use_rw_ff_pause_catchup", true)
            val leftRight = isTimeshift && remoteKeyMapper.isSeekWithLeftRight() || rwFf && remoteKeyMapper.getRewindFfMode() == 1
            val mediaKeys = rwFf && remoteKeyMapper.getRewindFfMode() == 0
            // Live Left rewinds only channels with catch-up (tvArchive 1) and only with its
            // preference on; Right never seeks live.
            val liveLeft = isLive && currentChannel?.tvArchive == 1 && remoteKeyMapper.prefs.getBoolean("rewind_live_catchup_left", false)
            val deltaMs = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> if (leftRight || liveLeft) -seekStepMs() else 0L
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (leftRight) seekStepMs() else 0L
                KeyEvent.KEYCODE_MEDIA_REWIND -> if (mediaKeys) -seekStepMs() else 0L
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> if (mediaKeys) seekStepMs() else 0L
                else -> 0L
            }
            // Seeking happens on the press; the release is also consumed, so it does nothing else.
            if (deltaMs != 0L) {
                if (event.action == KeyEvent.ACTION_DOWN) seekWithKey(event.keyCode, deltaMs)
                return true
            }
        }
        // The channel keys zap over the controls too; up/down do once the stream has stopped (a dead
        // stream keeps the controls up).
        val channelKey = event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP || event.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
        // The release of a zapping key is kept from the view too, which would bring the controls up for it.
        if (isLive && !guideVisible &&
            (channelKey || !playerView.isControllerFullyVisible || player?.playbackState == Player.STATE_IDLE)
        ) {
            when (event.keyCode) {
                // Up is -1 and down is +1 in the group; the release is consumed without a second
                // zap.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { if (event.action == KeyEvent.ACTION_DOWN) startProgrammeLoad(-1, fromControls = false); return true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { if (event.action == KeyEvent.ACTION_DOWN) startProgrammeLoad(1, fromControls = false); return true }
            }
        }
        // Everything not handled above goes to the controls and the views.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Shared helpers for player screens, mostly called with the activity passed in.
     */
    companion object {
        /** Label and PlayerView resize mode of each aspect choice. */
        @JvmField
        val ASPECT_RATIO_OPTIONS: List<Pair<String, Int>> = listOf(
            "Fit" to AspectRatioFrameLayout.RESIZE_MODE_FIT,
            "Fill" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
            "Zoom" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        )

        /**
         * Index 2 (1.0) is the preselected default.
         */
        private val SPEEDS = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, PlayerActivity::class.java)

        /** A list of [options] under [title]; [onSelected] gets the index picked. */
        @JvmStatic
        fun showOptionsDialog(activity: PlayerActivity, title: String, options: List<LiveTrackOption>, onSelected: (Int) -> Unit) {
            // A blank meta shows the title alone; otherwise "title  •  meta".
            val labels = options.map { o -> if (o.meta.isNullOrBlank()) o.title else "${o.title}  \u2022  ${o.meta}" }
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels.toTypedArray()) { _, which -> onSelected(which) }
                .show()
        }

        /** A button that moves the audio delay in [offset] by [step] ms and shows it in [label]. */
        @JvmStatic
        fun createDelayButton(activity: PlayerActivity, offset: kotlin.jvm.internal.Ref.IntRef, label: TextView, text: String, step: Int): TextView =
            TextView(activity).apply {
                this.text = text
                setTextColor(android.graphics.Color.WHITE)
                textSize = 24f
                gravity = android.view.Gravity.CENTER
                isFocusable = true
                isClickable = true
                setBackgroundResource(R.drawable.option_row_bg)
                setPadding(0, activity.dpToPx(8), 0, activity.dpToPx(8))
                setOnClickListener(app.player.ClickActionListener(step, 0, offset, label, activity))
            }

        /** Loads [item] into [exo] with this title's request headers and starts it. */
        @JvmStatic
        fun playMediaItem(activity: PlayerActivity, exo: ExoPlayer, item: MediaItem, progressive: Boolean) {
            // The factory also receives the backHandler retry hook and the catch-up flag of the
            // activity.
            val factory = PlayerFactory.createMediaSourceFactoryDefaults(
                activity, activity.userAgent, activity.requestHeaders, progressive, null, activity.backHandler, activity.isTimeshift,
            )
            // The item always goes through the factory, so the headers and user agent apply even
            // without headers set.
            exo.setMediaSource(factory.createMediaSource(item))
            exo.prepare()
            exo.playWhenReady = true
        }

        /** The phone "more" menu: tracks, multiview, share, controls and the floating player. */
        @JvmStatic
        fun showMoreMenu(
            activity: PlayerActivity, onAudio: () -> Unit, onSubtitles: () -> Unit, onMultiview: () -> Unit,
            onShare: () -> Unit, onShowControls: () -> Unit, onFloating: () -> Unit,
        ) {
            // The dialog index picks the action at the same position.
            val items = listOf(
                activity.getString(R.string.audio) to onAudio,
                activity.getString(R.string.subtitles) to onSubtitles,
                activity.getString(R.string.player_multiview) to onMultiview,
                activity.getString(R.string.player_share) to onShare,
                activity.getString(R.string.player_show_controls) to onShowControls,
                activity.getString(R.string.player_floating) to onFloating,
            )
            AlertDialog.Builder(activity)
                .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
                .show()
        }

        /** Milliseconds as h:mm:ss or m:ss. */
        @JvmStatic
        fun formatDuration(ms: Long): String {
            // Negative input clamps to 0, which gives "0:00".
            val total = (ms / 1000).coerceAtLeast(0)
            val h = total / 3600
            val m = (total % 3600) / 60
            val s = total % 60
            // 3,725,000 ms is 3,725 s and gives "1:02:05"; 65,000 ms gives "1:05".
            return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
        }

        /** An audio delay in ms as "+120 ms". */
        @JvmStatic
        fun formatDelay(ms: Int): String = (if (ms > 0) "+" else "") + ms + " ms"

        @JvmStatic
        fun playFromIntent(activity: PlayerActivity, positionMs: Long) = activity.startPlaybackFromIntent(positionMs)

        /** The channels watched lately, without the one playing. */
        @JvmStatic
        suspend fun loadRecentChannels(activity: PlayerActivity): List<Channel> {
            // Runs in the caller's coroutine context; this function does not switch dispatchers.
            val recent = AppDatabase.getInstance(activity).channelHistoryDao().getRecent()
            // Skips the entry of the channel now playing and rebuilds the rest as channels without
            // a number.
            return recent.filter { !(it.playlistId == activity.playlistId && it.streamId == activity.streamId) }.map {
                Channel(
                    it.streamId, it.name, it.logoUrl, it.categoryId, it.tvgId, 0, it.streamUrl,
                    it.tvArchive, it.tvArchiveDuration, playlistId = it.playlistId,
                )
            }
        }

        /**
         * The channel [streamId] of playlist [playlistId] picked in the search overlay and the URL
         * to play it with (a portal link resolved first); null when its source is gone.
         */
        @JvmStatic
        suspend fun resolveChannel(
            activity: PlayerActivity, playlistId: Long, streamId: Int, streamUrl: String, name: String, categoryId: String,
        ): Pair<Channel, String>? {
            // A deleted playlist yields null.
            val playlist = AppDatabase.getInstance(activity).playlistDao().getById(playlistId) ?: return null
            // A channel missing from the cache is rebuilt from the given values with no logo.
            val channel = tv.mitalin.iptv.data.ChannelCache.getInstance(activity).getChannelsByIds(playlist, listOf(streamId))[streamId]
                ?: Channel(streamId, name, null, categoryId, null, 0, streamUrl, playlistId = playlistId)
            // A portal address is resolved to a playable link first; any other url is used as it
            // is.
            val url = if (channel.streamUrl.startsWith("stalker:")) {
                tv.mitalin.iptv.data.StalkerLinkResolver(channel, false, activity).resolve().streamUrl
            } else channel.streamUrl
            return Pair(channel, url)
        }

        /** Plays the archive [catchup] of [programme] in [player], seeking to [targetMs]. */
        @JvmStatic
        fun playProgramme(
            activity: PlayerActivity,
            player: ExoPlayer,
            programme: EpgTimelineProgramme,
            catchup: tv.mitalin.iptv.data.CatchupPlayback,
            startUnix: Long,
            targetMs: Long,
        ) {
            // The state is set before preparing, so the sources and the overlay see a catch-up,
            // not live playback.
            activity.isTimeshift = true
            activity.isLive = false
            // startUnix, not the programme's start, is what position 0 maps to.
            activity.timeshiftStartSec = startUnix
            activity.programmeStartUnix = programme.startUnix
            activity.programmeEndUnix = programme.endUnix
            activity.streamUrl = catchup.url
            player.stop()
            // The content id is passed as null, so the media id is the url.
            activity.preparePlayer(player, catchup.url, null)
            // Seeks after prepare; 0 or less starts at the beginning of the archive.
            if (targetMs > 0) player.seekTo(targetMs)
            activity.updateTimeRange(programme.startUnix, programme.endUnix)
            // The overlay's title follows the programme played.
            activity.findViewById<TextView?>(R.id.epgOverlayCurrentProgram)?.text = programme.title
        }
    }
}
