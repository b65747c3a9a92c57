/*
 * Plays one add-on or VOD stream in an ExoPlayer owned by a single activity, which keeps the
 * playback, overlay and episode state in public fields that AddonPlayerSetupCoroutine and the
 * app.player helper classes read and write. onCreate hands view binding and wiring to the setup
 * coroutine. initPlayer starts the meta and skip-segment loaders, and startPlayback then builds a
 * fresh player each time, raising loadGeneration and attaching an AddonPlayerEventListener. A
 * once-a-second positionTask on the main handler drives the progress views, the skip button and
 * the post-play card, and saves the resume point at most every 15 seconds while playing. Moving to
 * another episode stops playback here: playEpisode saves progress, opens the stream picker and
 * finishes this activity.
 */
package tv.mitalin.iptv.ui.player

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.player.EpisodeAdapter
import app.addon.ui.SelectorAdapter
import app.host.HostActivity
import app.player.AddonPlayerSetupCoroutine
import app.player.AddonStreamLoader
import app.player.PlaybackErrorReporter
import app.player.AddonPlayerEventListener
import app.player.PlayerMetaLoader
import app.player.SkipSegmentsLoader
import app.player.addonStreams
import app.player.saveResumeState
import app.subtitle.AssOverlayView
import app.subtitle.AssSession
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.addon.SkipSegmentsClient.SkipInterval
import tv.mitalin.iptv.addon.isSeriesType
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.util.AudioSubtitleRenderersFactory
import tv.mitalin.iptv.util.MediaCandidate
import tv.mitalin.iptv.util.StreamResolver
import tv.mitalin.iptv.util.ass.NativeAss
import tv.mitalin.iptv.util.PlaybackErrorUtils
import java.util.Locale

/**
 * The add-on and VOD player. [AddonPlayerSetupCoroutine] reads the intent, binds the views and
 * wires the controls; this class holds the playback state and owns the ExoPlayer: start,
 * resume, reload and fallback, controls and their auto-hide, skip intro/recap/outro, the
 * episodes panel, next episode and post-play, subtitles, audio tracks and speed.
 */
class AddonPlayerActivity : HostActivity() {
    // --- Stores and the player ---
    lateinit var settings: PlaybackSettingsStore
    /**
     * Feature switches read all through playback: skip and auto-skip flags, autoplay of the next
     * episode, the subtitle language, SDH stripping, libass and the post-play thresholds.
     */
    lateinit var playback: AddonPlaybackStore
    /**
     * Null before the first startPlayback and after releasePlayer; almost every method that
     * touches it returns early when it is null.
     */
    var player: ExoPlayer? = null
    lateinit var playerView: PlayerView
    /**
     * Replaced with a fresh StreamResolver each time initPlayer runs.
     */
    var streamFallback = StreamResolver()
    /**
     * When set, buildMediaItem takes its uri and mime type instead of parsing contentId; every
     * path in this class that switches contentId sets it back to null first.
     */
    var pendingStream: MediaCandidate? = null
    /** Native ASS/SSA render session, when the renderer is on and the library is present. */
    var assSession: AssSession? = null
    /**
     * onStop keeps the player running only when this is true and the activity is in
     * picture-in-picture.
     */
    var backgroundPlaybackAllowed = false

    // --- What is playing (from the intent) ---
    /** The stream URL. */
    var contentId: String = ""
    /** The resume/library key, e.g. "addon_series_tt1:1:2". */
    var contentId2: String? = null
    /**
     * Shown as the title, returned by description for picture-in-picture, and sent as the title in
     * the tracking metadata.
     */
    var channelName: String = ""
    var posterUrl: String? = null
    var background: String? = null
    var logo: String? = null
    var rating: String? = null
    var meta: String? = null
    var cast: String? = null
    var director: String? = null
    var synopsis: String? = null
    var mediaType: String? = null
    /** The add-on id of the title (or episode). */
    var addonId2: String? = null
    /** Backdrop found by the meta loader. */
    var addonId: String? = null
    var isSeries = false
    /**
     * currentSeason and currentEpisode stay -1 for a film; the overlay title, the tracking
     * metadata and nextVideo only treat them as an episode when both are above 0.
     */
    var currentSeason = -1
    var currentEpisode = -1
    /** Episode title. */
    var episodeThumbnail: String? = null
    /** Episode thumbnail URL. */
    var episodeThumbnail2: String? = null
    /** IMDB id. */
    var playbackState: String? = null
    /** TMDB id. */
    var episodeNumber: Int = 0
    /** Request headers of the stream. */
    var params: Map<String, String>? = null
    /**
     * Used as the loading sub-step when there is no stream label, and replaced from titles when
     * handlePlaybackFailure moves to another candidate.
     */
    var preferredAddonName: String? = null
    /** Label (headline) of the playing stream. */
    var subtitle: String? = null
    /** Sidecar subtitle URLs from the add-ons. */
    var availableStreams: List<String> = emptyList()
    /** Candidate stream URLs, their add-on names and labels, and the index of the playing one. */
    var qualities: List<String> = emptyList()
    var titles: List<String> = emptyList()
    var subtitles: List<String> = emptyList()
    /**
     * Position in the parallel lists qualities, titles and subtitles; handlePlaybackFailure
     * advances it modulo qualities.size.
     */
    var index = 0
    /**
     * renderStreams only reads the tv.mitalin.iptv.util.Warning entries of this list and ignores
     * the rest.
     */
    var streamsCache: List<Any?> = emptyList()

    // Meta the player fills in from the add-on detail.
    var fallbackTitle: String? = null
    var fallbackGenre: String? = null
    var fallbackRating: String? = null
    var fallbackYear: String? = null
    var fallbackRuntime: String? = null
    var contentKey: String? = null
    var episodeSubtitle: String? = null

    /**
     * Read-only alias; the picture-in-picture controller gets it only when it is not blank.
     */
    val description: String get() = channelName

    // --- Views (bound by the setup coroutine) ---
    lateinit var loadingHint: TextView
    /**
     * Alias of loadingHint; showPlaybackError writes the error into it and hideLoadingWhenReady
     * clears it.
     */
    val playbackStatus: TextView get() = loadingHint
    lateinit var overlay: View
    lateinit var focusCatcher: View
    lateinit var textTitle: TextView
    lateinit var imageLogo: ImageView
    lateinit var statusText: TextView
    lateinit var speedLabel: TextView
    lateinit var statusTextView: TextView
    lateinit var seekBar: SeekBar
    lateinit var buttonPlayPause: ImageView
    lateinit var buttonNextEpisode: View
    lateinit var buttonEpisodes: View
    lateinit var buttonSpeed: View
    lateinit var buttonAudio: View
    lateinit var buttonSubtitle: View
    lateinit var buttonAspect: View
    lateinit var buttonSkipIntro: View
    lateinit var buttonSkipText: TextView
    var introSkipContainer: View? = null
    lateinit var skipProgressBar: View
    var textClockView: TextView? = null
    var infoText: TextView? = null
    lateinit var episodesPanel: View
    var episodesPanelContainer: View? = null
    var secondaryTextView: TextView? = null
    lateinit var recyclerSeasons: RecyclerView
    lateinit var recyclerEpisodes: RecyclerView
    lateinit var loadingOverlay: View
    lateinit var loadingStep: TextView
    lateinit var loadingSubStep: TextView
    var speedPanel: View? = null
    var speedOptionsContainer: LinearLayout? = null
    lateinit var postPlayCard: View
    lateinit var postPlayThumb: ImageView
    lateinit var postPlayLabel: TextView
    lateinit var postPlayTitle: TextView
    lateinit var postPlayMeta: TextView
    lateinit var postPlayAction: View
    lateinit var postPlayCountdown: TextView
    lateinit var seasonAdapter: SelectorAdapter
    lateinit var episodeAdapter: EpisodeAdapter
    /**
     * These three lazy views are looked up on first access, so they must not be read before the
     * layout is set.
     */
    val textMeta: TextView by lazy { findViewById(R.id.text_meta) }
    val textProgress: TextView by lazy { findViewById(R.id.text_progress) }
    val warningsOverlay: View by lazy { findViewById(R.id.warnings_overlay) }

    // --- Playback state ---
    var playbackSpeed = 1f
    var audioRoute: String? = null
    var audioDelayMs = 0
    var syncOffsetMs = 0
    /** Resume hint from the caller: percent (1..95) of the duration, -1 for none. */
    var resumePercent = -1f
    var lastPositionMs = 0L
    var skipResume = false
    /**
     * True only when skipResume is false and a positive percent came in; resumePercent 40 gives
     * true, the default -1 gives false.
     */
    val resumeFromPercent: Boolean get() = !skipResume && resumePercent > 0f
    var startSeconds = 0L
    /**
     * savedPositionMs and savedDurationMs stay -1 until releasePlayer copies positive values from
     * a player; saveProgress falls back to them when no live player has a position.
     */
    var savedPositionMs = -1L
    var savedDurationMs = -1L
    /**
     * Only grows: syncPlayerUi keeps the largest positive duration seen.
     */
    var lastKnownDuration = 0L
    var knownDurationMs = 0L
    var controlsPinned = false
    /**
     * The setter gets another JVM name because the generated setControlsVisible(boolean) would
     * clash with the setControlsVisible(Boolean) method below.
     */
    @set:JvmName("assignControlsVisible")
    var controlsVisible = false
    var overlayVisible = false
    var currentTitle: String? = null
    var isLoading = false
    var isSeeking = false
    /**
     * Raised once per startPlayback, so its value changes every time a new player is built.
     */
    var loadAttempts = 0
    var loadGeneration = 0
    /**
     * handlePlaybackFailure rotates only while this is false and sets it on its first rotation, so
     * that method tries at most one other candidate unless something resets the flag.
     */
    var fallbackAttempted = false
    var autoPlayEnabled = false
    var autoPlayPending = false
    var autoPlayBlocked = false
    /**
     * Cleared by each startPlayback and set by onPlaybackCompleted.
     */
    var outroHandled = false
    var finishHandled = false
    var pauseStartTime = 0L
    /**
     * scheduleControlsHide never waits less than 1000 ms, whatever is stored here.
     */
    var hideDelayMs = 5000L
    /**
     * While true, setControlsVisible(true) does nothing and scheduleControlsHide posts no hide;
     * the episodes panel sets and clears it.
     */
    var focusLocked = false
    var episodesVisible = false
    var postPlayShown = false
    var metaChanged = false
    var startingNextEpisode = false
    var isPlaybackAutoRestartInProgress = false
    var isRemoteFocusRestorePending = false
    var sdhFilterEnabled = false
    /**
     * The getter gets another JVM name because the generated getSeekStepMs() would clash with the
     * getSeekStepMs() method that reads the setting.
     */
    @get:JvmName("seekStepMsValue")
    var seekStepMs = 10_000L
    var sessionHelper: Job? = null
    /**
     * Shared by loadStream and loadStreamsIfNeeded; each cancels the previous job before starting
     * its own, so only one search runs at a time.
     */
    var sourceSearchJob: Job? = null
    var sourceId: String? = null

    // --- Skip segments ---
    var skipIntervals: List<SkipInterval> = emptyList()
    var activeSkipInterval: SkipInterval? = null
    var introSkipPending = false
    /** Types already skipped or dismissed for this item. */
    val subtitleIds = HashSet<String>()

    // --- Episodes ---
    var episodeList: List<MetaVideo> = emptyList()
    /**
     * Alias of episodeList for callers that use this name.
     */
    var episodes: List<MetaVideo>
        get() = episodeList
        set(value) { episodeList = value }
    var seasons: List<Int> = emptyList()
    val seasonNumbers: List<Int> get() = seasons
    /**
     * The season whose episodes showSeason put into the episode adapter; seasonIndex reads and
     * writes the same value.
     */
    var selectedSeason = -1
    var seasonIndex: Int
        get() = selectedSeason
        set(value) { selectedSeason = value }
    var requestedSeason = -1
    /**
     * Stored as mutable sets and maps but exposed to other classes through the read-only views
     * below them.
     */
    val watchedEpisodeKeys = HashSet<String>()
    val watchedEpisodes: Set<String> get() = watchedEpisodeKeys
    val episodeProgress = HashMap<String, Int>()
    val episodeIndices: Map<String, Int> get() = episodeProgress
    /**
     * Read from the post-play movie threshold setting each time it is accessed.
     */
    val watchedThresholdPercent: Int get() = playback.postPlayMovieThresholdPercent

    // --- Handlers and tasks ---
    val handler = Handler(Looper.getMainLooper())
    val uiHandler: Handler get() = handler
    val playbackHandler = Handler(Looper.getMainLooper())
    /**
     * Carries only the post-play countdown, so hidePostPlay can remove it without disturbing the
     * position ticks or the auto-hide.
     */
    val countdownHandler = Handler(Looper.getMainLooper())
    var postedTask: Runnable? = null
    /**
     * Posted by scheduleControlsHide and removed by cancelControlsHide.
     */
    val hideControlsTask = Runnable { setControlsVisible(false) }
    val autoHideRunnable: Runnable get() = hideControlsTask
    val startPlaybackRunnable = Runnable { player?.playWhenReady = true }
    /**
     * Runs once a second while a player exists; it stops posting itself once player is null, and
     * releasePlayer also removes it.
     */
    private val positionTask = object : Runnable {
        override fun run() {
            updateProgressViews()
            updateSkipOverlay()
            checkPostPlay()
            if (player != null) handler.postDelayed(this, 1000L)
        }
    }
    /**
     * Seconds left on the post-play card; showPostPlayCard sets it to 10.
     */
    private var countdownLeft = 0
    /**
     * One tick per second: from 10 it shows 9, 8 and so on, and on the tenth tick it reaches 0 and
     * starts the next episode, about 10 seconds after the card appeared. It stops without acting
     * once the card is hidden.
     */
    val countdownRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!postPlayShown) return
            countdownLeft--
            if (countdownLeft <= 0) {
                // When nextVideo returns null at that moment the countdown just ends and nothing
                // plays.
                nextVideo()?.let { playNextOrStart(it) }
                return
            }
            postPlayCountdown.text = countdownLeft.toString()
            countdownHandler.postDelayed(this, 1000L)
        }
    }
    val postPlayRunnable: Runnable get() = countdownRunnable
    /**
     * Built on first access; its last lambda hands the controller the title, or null when it is
     * blank.
     */
    val pipActionsLazy = lazy {
        app.player.PictureInPictureController(this, { player }, { app.player.PlayerActionLambda(this, 7).invoke(); true }, { description.takeUnless { it.isBlank() } })
    }
    /**
     * Time of the last saveProgress; updateProgressViews uses it for the 15-second throttle.
     */
    private var progressSavedAt = 0L
    /**
     * Created on the first key event, since dispatchKeyEvent is its first reader.
     */
    val remoteKeyMapper by lazy { app.player.PlayerActionLambda(this, 10).invoke() as tv.mitalin.iptv.data.RemoteKeyMapper }

    /**
     * All setup runs in a coroutine on lifecycleScope, so it is cancelled with the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a recreation this is the saved instance state; on a first start it is an empty
        // Bundle.
        val extras = savedInstanceState ?: Bundle()
        lifecycleScope.launch {
            AddonPlayerSetupCoroutine(this@AddonPlayerActivity, intent.getStringExtra("extra_addon_player_content_id").orEmpty(), extras)
        }
    }

    /** The Player page's mapping of Settings -> Remote control goes first; an unmapped key goes on to the views. */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // A key without a mapped button name skips the mapper and reaches the normal view
        // dispatch.
        val button = remoteKeyMapper.getButtonName(event.keyCode)
        // Returns true only when the mapper handled the key for the "player" page or its
        // "player_long" long-press form.
        if (button != null && remoteKeyMapper.handleKey(event, "player", button, "player_long", { app.home.channels.RemoteKeyHandler(this, 2)(it) as Boolean }, { app.home.channels.RemoteKeyHandler(this, 3)(it) })) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Restores the display mode, and pauses and saves unless background play is allowed and the
     * activity is in picture-in-picture.
     */
    override fun onStop() {
        super.onStop()
        tv.mitalin.iptv.util.DisplayHelper.restoreDisplayMode(this)
        // Playing on needs both conditions: in picture-in-picture with background play off, it
        // still pauses.
        if (!backgroundPlaybackAllowed || !isInPictureInPictureMode) {
            // Not forced, so nothing is stored while the position is still 0.
            saveProgress(false, false)
            player?.playWhenReady = false
        }
    }

    /**
     * Callbacks are removed first so no tick touches the player while it is torn down; the forced
     * save runs before releasePlayer so it reads the live position.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        countdownHandler.removeCallbacksAndMessages(null)
        playbackHandler.removeCallbacksAndMessages(null)
        saveProgress(true, false)
        releasePlayer()
        assSession?.release()
        assSession = null
        super.onDestroy()
    }

    /**
     * Truncates: at density 1.5, dpToPx(1) is 1.5 cut down to 1.
     */
    fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

    // --- Player lifecycle ---

    /** Prepares the pieces the player needs: the ASS session, skip segments and the meta. */
    fun initPlayer() {
        // Each call starts with a new StreamResolver and rereads the SDH, seek-step and speed
        // settings.
        streamFallback = StreamResolver()
        sdhFilterEnabled = playback.stripSdh
        seekStepMs = getSeekStepMs()
        speedLabel.text = formatSpeed(playbackSpeed)
        // At most one AssSession: its overlay is added full size to playerView's parent, above the
        // video.
        if (playback.useLibass && NativeAss.INSTANCE.isAvailable && assSession == null) {
            val overlayView = AssOverlayView(this)
            (playerView.parent as? ViewGroup)?.addView(
                overlayView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
            assSession = AssSession(overlayView)
        }
        // Without a media type the add-on type follows isSeries.
        val type = mediaType ?: if (isSeries) "series" else "movie"
        // The meta loader gets the series id with the episode suffix removed, and runs only when
        // an add-on id exists.
        val metaId = addonId2?.let { stripSeriesEpisodeSuffix(it, isSeries) }
        if (metaId != null) {
            lifecycleScope.launch { PlayerMetaLoader(this@AddonPlayerActivity, type, metaId).load() }
        }
        // The skip-segment loader runs only with skip intro turned on, and alongside the meta
        // loader rather than after it.
        if (playback.skipIntroEnabled) {
            lifecycleScope.launch {
                SkipSegmentsLoader(this@AddonPlayerActivity, addonId2, contentId2, channelName, isSeries, currentSeason, currentEpisode).load()
            }
        }
        refreshOverlay()
    }

    /** Prepares [contentId] with the request headers and sidecar subtitles; plays at once when [autoPlay]. */
    fun startPlayback(params: Map<String, String>?, startPosition: Long, autoPlay: Boolean) {
        // A null map becomes empty, and resume follows skipResume.
        startPlayback(params ?: emptyMap(), !skipResume, startPosition, autoPlay, null)
    }

    /**
     * Every call tears down the old player and builds a new one, so headers, renderer options and
     * speed are read fresh each time.
     */
    fun startPlayback(extras: Map<String, String>, resumePlayback: Boolean, position: Long, shouldPresent: Boolean, streamKey: String?) {
        releasePlayer()
        loadGeneration++
        outroHandled = false
        isSeeking = false
        currentTitle = null
        // The second argument is the inverse of the passthrough setting; speed and audio boost are
        // fixed into the renderers when the player is built.
        val renderers = AudioSubtitleRenderersFactory(
            this,
            !settings.isAudioPassthrough(),
            assSession,
            playback.forceAc3Transcoding,
            playback.downmixEnabled,
            playbackSpeed,
            settings.getAudioBoostDb(),
        )
        // Allows redirects between http and https, and sends every entry of extras as a default
        // header on each request.
        val http = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(extras)
        // A "User-Agent" entry is also set as the factory's user agent.
        extras["User-Agent"]?.let { http.setUserAgent(it) }
        // The player's own seek-back and seek-forward increments match seekStepMs, so both use the
        // same step as seekBy.
        val exo = ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, http)))
            .setSeekBackIncrementMs(seekStepMs)
            .setSeekForwardIncrementMs(seekStepMs)
            .build()
        player = exo
        playerView.player = exo
        // The built-in controller is off; this activity draws its own overlay.
        playerView.useController = false
        exo.addListener(AddonPlayerEventListener(this, exo, extras, resumePlayback, streamKey))
        exo.playbackParameters = PlaybackParameters(playbackSpeed)
        exo.setMediaItem(buildMediaItem())
        // Seeking before prepare starts at that position; 0 or less starts at the default
        // position.
        if (position > 0L) exo.seekTo(position)
        exo.prepare()
        // With shouldPresent false the stream loads but waits paused.
        exo.playWhenReady = shouldPresent
        // Restarts the once-a-second ticks for the new player.
        schedulePositionUpdate()
    }

    /** [startPlayback] from [position]; [mode] 16 also drops the decoder that failed. */
    fun startPlaybackWithMode(params: Map<String, String>?, position: Long, playing: Boolean, mode: Int) {
        // Always asks for resume and no stream key, with a null map treated as empty.
        startPlayback(params ?: emptyMap(), true, position, playing, null)
    }

    /** The stream with the add-ons' subtitles as side-loaded text tracks. */
    fun buildMediaItem(): MediaItem {
        // pendingStream, when set, supplies the URI and mime type; otherwise contentId is parsed
        // as the URI.
        val candidate = pendingStream
        val builder = MediaItem.Builder().setUri(candidate?.uri ?: Uri.parse(contentId))
        candidate?.mimeType?.let { builder.setMimeType(it) }
        // Languages line up with availableStreams by index; a shorter or missing list leaves those
        // tracks without a language.
        val langs = intent.getStringArrayListExtra("extra_addon_player_subtitle_langs")
        // Each sidecar gets the id "addon_sub_<index>" and a mime type guessed from its file
        // extension.
        val subs = availableStreams.mapIndexed { i, url ->
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                .setMimeType(subtitleMimeType(url))
                .setLanguage(langs?.getOrNull(i))
                .setId("addon_sub_$i")
                .build()
        }
        // Without sidecars the item keeps only the stream's own text tracks.
        if (subs.isNotEmpty()) builder.setSubtitleConfigurations(subs)
        return builder.build()
    }

    /**
     * Does nothing without a player; only positive position and duration are kept, so a player
     * that never loaded leaves the earlier saved values alone.
     */
    fun releasePlayer() {
        val exo = player ?: return
        if (exo.currentPosition > 0) savedPositionMs = exo.currentPosition
        if (exo.duration > 0) savedDurationMs = exo.duration
        handler.removeCallbacks(positionTask)
        // The view lets go of the player before release is called on it.
        playerView.player = null
        player = null
        exo.release()
    }

    /** Plays the same stream again from where it was. */
    fun reloadPlayer(resetDecoderIfNeeded: Boolean = false, forceAddonResolve: Boolean = false) {
        // Takes the live position, else the saved one, never below 0; a saved -1 becomes 0.
        val position = player?.currentPosition?.coerceAtLeast(0L) ?: savedPositionMs.coerceAtLeast(0L)
        // Dropping pendingStream makes buildMediaItem go back to contentId.
        if (forceAddonResolve) pendingStream = null
        showLoadingState()
        // The reload always resumes and starts playing once ready.
        startPlayback(params ?: emptyMap(), true, position, true, null)
    }

    /** Looks for another stream of this title from the add-ons; [message] shows when none is left. */
    fun loadStream(message: String, position: Long) {
        // Without an add-on id there is nothing to search, so the message shows as an error
        // straight away.
        val id = addonId2 ?: return showPlaybackError(message)
        val type = mediaType ?: "movie"
        showLoadingState()
        loadingStep.text = "Looking for another stream"
        // A search already running is cancelled before the new one starts.
        sourceSearchJob?.cancel()
        sourceSearchJob = lifecycleScope.launch { AddonStreamLoader(this@AddonPlayerActivity, message, position, id, type).load() }
    }

    /** The streams of an item as the add-ons (or its media server) list them. */
    suspend fun fetchAddonStreams(type: String, id: String, forceRefresh: Boolean): List<AddonStream> =
        addonStreams(id, this, type, forceRefresh).filterIsInstance<AddonStream>()

    /** Gives up on recovery when nothing is left to try; true when another stream is being tried. */
    fun handlePlaybackFailure(): Boolean {
        // Needs an add-on id, a media type and at least two candidates. With three candidates and
        // index 2, the next index wraps to 0.
        if (!fallbackAttempted && addonId2 != null && mediaType != null && qualities.size > 1) {
            fallbackAttempted = true
            val next = (index + 1) % qualities.size
            index = next
            contentId = qualities[next]
            preferredAddonName = titles.getOrNull(next)
            subtitle = subtitles.getOrNull(next)
            // Dropped so the new contentId, not the old resolved stream, is played.
            pendingStream = null
            reloadPlayer()
            return true
        }
        return false
    }

    /**
     * Keeps the message in currentTitle and hides the loading overlay so the message shows
     * through.
     */
    fun showPlaybackError(message: String) {
        isLoading = false
        currentTitle = message
        loadingOverlay.visibility = View.GONE
        PlaybackErrorUtils.setOverlayMessage(playbackStatus, message)
    }

    fun reportPlaybackIssue(error: PlaybackException, format: Format?) {
        PlaybackErrorReporter(this, error, format).report()
    }

    // --- Loading state ---

    fun showLoadingState() {
        // The sub-step shows the stream label, else the add-on name, else nothing.
        isLoading = true
        loadingOverlay.visibility = View.VISIBLE
        loadingStep.text = "Loading stream"
        loadingSubStep.text = subtitle ?: preferredAddonName ?: ""
    }

    fun dismissLoadingOverlay() {
        isLoading = false
        loadingOverlay.visibility = View.GONE
    }

    /**
     * Either the READY state or a running player counts; then the loading overlay and any status
     * message go away.
     */
    fun hideLoadingWhenReady() {
        val exo = player ?: return
        if (exo.playbackState == Player.STATE_READY || exo.isPlaying) {
            dismissLoadingOverlay()
            PlaybackErrorUtils.setOverlayMessage(playbackStatus, null)
        }
    }

    fun showBufferingIndicator() {
        statusText.text = "Buffering\u2026"
        statusText.visibility = View.VISIBLE
    }

    fun updatePlayingState() {
        // pauseStartTime keeps the moment of the first pause and is not overwritten while it is
        // non-zero.
        val playing = player?.isPlaying == true
        buttonPlayPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        if (playing) statusText.visibility = View.GONE
        if (!playing && pauseStartTime == 0L) pauseStartTime = System.currentTimeMillis()
    }

    fun onPlaybackResumed() {
        // Clears the error or status title and the buffering text.
        currentTitle = null
        statusText.visibility = View.GONE
    }

    // --- Overlay and controls ---

    fun refreshOverlay() {
        // With channelName "Show", season 1, episode 2 and episodeThumbnail "Pilot", the title
        // reads "Show  S1E2 · Pilot"; a blank episodeThumbnail leaves off the part after the dot.
        val episodeTitle = episodeThumbnail
        textTitle.text = when {
            isSeries && currentSeason > 0 && currentEpisode > 0 ->
                "$channelName  S${currentSeason}E$currentEpisode" + (episodeTitle?.takeIf { it.isNotBlank() }?.let { " \u00b7 $it" } ?: "")
            else -> channelName
        }
        // The logo loads through Coil with LogoImageListener attached; without any URL the logo
        // view is hidden.
        val logoUrl = logo ?: fallbackGenre
        if (!logoUrl.isNullOrBlank()) {
            imageLogo.visibility = View.VISIBLE
            Coil.imageLoader(this).enqueue(
                ImageRequest.Builder(this).data(logoUrl).target(imageLogo).listener(app.player.LogoImageListener(this)).build()
            )
        } else {
            imageLogo.visibility = View.GONE
        }
        // Blank parts are dropped: rating "7.8" and meta "2019" give "7.8  •  2019", and two
        // blanks give an empty line.
        infoText?.text = listOfNotNull(
            (rating ?: fallbackRating)?.takeIf { it.isNotBlank() },
            (meta ?: fallbackYear)?.takeIf { it.isNotBlank() },
        ).joinToString("  \u2022  ")
        // Visible only for a series whose next episode is known.
        buttonNextEpisode.visibility = if (isSeries && nextVideo() != null) View.VISIBLE else View.GONE
    }

    fun showOverlay() {
        // Shows the controls and starts the auto-hide timer.
        setControlsVisible(true)
        scheduleControlsHide(this)
    }

    fun showOverlayControls() {
        // Same as showOverlay, but focus also moves to play/pause for D-pad use.
        setControlsVisible(true)
        buttonPlayPause.requestFocus()
        scheduleControlsHide(this)
    }

    fun showTvControls() = showOverlayControls()

    fun setControlsVisible(visible: Boolean) {
        // While the episodes panel holds focusLocked, requests to show the controls are ignored.
        if (visible && focusLocked) return
        controlsVisible = visible
        overlay.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            updateProgressViews()
        } else if (!episodesVisible && !postPlayShown) {
            focusCatcher.requestFocus()
        }
    }

    fun cancelControlsHide() {
        handler.removeCallbacks(hideControlsTask)
    }

    fun togglePlayPause() {
        // At the end of the stream play/pause restarts from 0 instead of only toggling.
        val exo = player ?: return
        if (exo.playbackState == Player.STATE_ENDED) {
            exo.seekTo(0L)
            exo.playWhenReady = true
        } else {
            exo.playWhenReady = !exo.playWhenReady
        }
        updatePlayingState()
        showOverlay()
    }

    /**
     * The setting in seconds is kept within 1 to 600: 0 becomes 1 s, 900 becomes 600 s, which is
     * 600000 ms.
     */
    fun getSeekStepMs(): Long = settings.getVodSeekStepSeconds().coerceIn(1, 600) * 1000L

    fun seekBy(deltaMs: Long) {
        // With an unknown duration the upper bound is Long.MAX_VALUE. From 5 s, a step of -10 s
        // stops at 0.
        val exo = player ?: return
        val duration = exo.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        exo.seekTo((exo.currentPosition + deltaMs).coerceIn(0L, duration))
        updateProgressViews()
    }

    fun seekTo(positionMs: Long) {
        // Negative positions become 0.
        player?.seekTo(positionMs.coerceAtLeast(0L))
        updateProgressViews()
    }

    /**
     * When remember is true the speed is stored under "vod_playback_speed"; the renderers only get
     * the new speed at the next startPlayback.
     */
    fun setPlaybackSpeed(speed: Float, remember: Boolean, label: String?) {
        playbackSpeed = speed
        player?.playbackParameters = PlaybackParameters(speed)
        speedLabel.text = label ?: formatSpeed(speed)
        if (remember) settings.prefs.edit().putFloat("vod_playback_speed", speed).apply()
        closeSpeedPanel()
    }

    fun closeSpeedPanel() {
        speedPanel?.visibility = View.GONE
    }

    /** Fit, fill, zoom. */
    fun cycleResizeMode() {
        // Cycles fit, fill, zoom; any other mode returns to fit.
        val next = when (playerView.resizeMode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        playerView.resizeMode = next
        Toast.makeText(this, when (next) {
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Stretch"
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Zoom"
            else -> "Fit"
        }, Toast.LENGTH_SHORT).show()
    }

    /**
     * The radius is in dp and scaled by density; the stroke is 1 dp wide in the accent colour.
     */
    fun applyRoundedBackground(view: View, radiusDp: Float, accent: Int) {
        view.background = GradientDrawable().apply {
            cornerRadius = radiusDp * resources.displayMetrics.density
            setColor(0xE6151A24.toInt())
            setStroke(dpToPx(1), accent)
        }
    }

    fun updatePlayerWidth() {
        playerView.layoutParams = playerView.layoutParams.apply { width = ViewGroup.LayoutParams.MATCH_PARENT }
    }

    fun setupControls() {
        // A click on the video toggles the controls.
        playerView.setOnClickListener { if (controlsVisible) setControlsVisible(false) else showOverlay() }
    }

    fun setupRecyclers() {
        // Both lists run without item animations.
        recyclerSeasons.itemAnimator = null
        recyclerEpisodes.itemAnimator = null
    }

    fun setupSeekBar() {
        // The bar counts in thousandths of the duration, and each key press moves 10 of them,
        // which is 1%.
        seekBar.max = 1000
        seekBar.keyProgressIncrement = 10
    }

    fun syncPlayerUi(exo: Player) {
        updatePlayingState()
        // Only positive durations count; an unknown duration is negative in ExoPlayer.
        if (exo.duration > 0) {
            lastKnownDuration = maxOf(lastKnownDuration, exo.duration)
        }
        updateProgressViews()
    }

    fun schedulePositionUpdate() {
        // Removing first keeps a single tick chain even when this is called again.
        handler.removeCallbacks(positionTask)
        handler.post(positionTask)
    }

    fun updateProgressViews() {
        // Both values are longs and the multiply comes before the divide: 30 min into 60 min gives
        // 1800000 × 1000 / 3600000 = 500.
        val exo = player ?: return
        val duration = exo.duration
        val position = exo.currentPosition.coerceAtLeast(0L)
        if (duration > 0) {
            seekBar.progress = (position * seekBar.max / duration).toInt()
            statusTextView.text = "${formatTime(position)} / ${formatTime(duration)}"
        } else {
            // With an unknown duration only the position shows.
            statusTextView.text = formatTime(position)
        }
        // Progress is stored every 15 s while playing.
        if (exo.isPlaying && System.currentTimeMillis() - progressSavedAt > 15_000L) saveProgress(false, false)
    }

    fun getProgressPercent(): Float {
        // 0 without a player or a known duration; 45 min into 90 min gives 50.
        val exo = player ?: return 0f
        val duration = exo.duration.takeIf { it > 0 } ?: return 0f
        return (exo.currentPosition * 100f / duration).coerceIn(0f, 100f)
    }

    /** Stores the resume point of [contentId2]; [isCompleted] marks it watched. */
    fun saveProgress(force: Boolean, isCompleted: Boolean) {
        // Nothing is stored without a resume key; a non-forced save also skips a position of 0.
        val key = contentId2 ?: return
        val exo = player
        // Falls back to the values releasePlayer kept when the player is gone or has no position
        // yet.
        val position = exo?.currentPosition?.takeIf { it > 0 } ?: savedPositionMs
        val duration = exo?.duration?.takeIf { it > 0 } ?: savedDurationMs
        if (!force && position <= 0L) return
        // The throttle counts from this attempt, whether or not the write succeeds.
        progressSavedAt = System.currentTimeMillis()
        val appContext = applicationContext
        // True when the title id is a media-server id by ServerIdCodec.
        val isServer = addonId2?.let { ServerIdCodec.isServerId(it) } == true
        val title = episodeThumbnail
        val thumb = episodeThumbnail2
        // A forced save is the last of this playback (leaving, the end, the next episode): the
        // server hears it as stopped, and it outlives the screen.
        @Suppress("OPT_IN_USAGE")
        GlobalScope.launch(Dispatchers.IO) {
            // Any failure in the write is caught and dropped.
            runCatching {
                saveResumeState(
                    AppDatabase.getInstance(appContext).resumeDao(), key, position, duration,
                    this@AddonPlayerActivity, title, thumb, isServer, appContext, !force, isCompleted,
                )
            }
        }
    }

    /** What the tracking services scrobble for this playback; null without ids or a title. */
    fun buildPlaybackMetadata(): app.tracking.TrackingMediaItem? {
        // Returns null only when the title is blank and both ids are missing.
        if (channelName.isBlank() && playbackState == null && episodeNumber <= 0) return null
        // Takes the first four-digit 19xx or 20xx as a whole word: "2019 · 2h 10m" gives 2019, and
        // "1899" gives null.
        val year = (meta ?: fallbackYear)?.let { Regex("\\b(19|20)\\d{2}\\b").find(it)?.value?.toIntOrNull() }
        return app.tracking.TrackingMediaItem(
            isSeries && currentSeason > 0 && currentEpisode > 0,
            channelName,
            year,
            playbackState,
            episodeNumber.takeIf { it > 0 },
            currentSeason.takeIf { isSeries && it > 0 },
            currentEpisode.takeIf { isSeries && it > 0 },
            episodeThumbnail,
        )
    }

    fun getAudioDeviceKey(): String? {
        // Returns null without an AudioManager or below API 23, where getDevices does not exist.
        val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        // Takes the first output that is not the built-in earpiece; the key is "<device
        // type>:<product name>".
        val device = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            ?: return null
        return "${device.type}:${device.productName}"
    }

    // --- Subtitles and tracks ---

    /** Puts the preferred subtitle language first in the track selection. */
    fun setupSubtitles() {
        val exo = player ?: return
        // A blank language or "none" means no preference, and then tracks with an undetermined
        // language may be selected.
        val preferred = playback.subtitlePreferredLanguage.takeUnless { it.isBlank() || it == "none" }
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setPreferredTextLanguage(preferred)
            .setSelectUndeterminedTextLanguage(preferred == null)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .build()
    }

    /** Selects text track [trackIndex] of text group [groupIndex]; a null group turns subtitles off. */
    fun selectSubtitleTrack(trackIndex: Int, groupIndex: Int?) {
        val exo = player ?: return
        // groupIndex counts only text groups; an index past the end leaves the selection as it is.
        val builder = exo.trackSelectionParameters.buildUpon()
        if (groupIndex == null) {
            // A null group disables text tracks instead of overriding one.
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            val group = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }.getOrNull(groupIndex) ?: return
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
        }
        exo.trackSelectionParameters = builder.build()
    }

    /** Plays the [index]-th supported track of [trackType] (C.TRACK_TYPE_*), counted over all its groups. */
    fun selectTrackByType(trackType: Int, index: Int) {
        val exo = player ?: return
        // The count goes over all groups of that type and skips unsupported tracks. Group A with
        // two supported tracks takes 0 and 1; group B with track 0 unsupported and track 1
        // supported gives that track index 2.
        var n = 0
        for (group in exo.currentTracks.groups) {
            if (group.type != trackType) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                // An index past the last supported track changes nothing.
                if (n++ == index) {
                    exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(trackType, false)
                        .setOverrideForType(androidx.media3.common.TrackSelectionOverride(group.mediaTrackGroup, i))
                        .build()
                    return
                }
            }
        }
    }

    /** A single-choice list; [onPick] gets the chosen index. */
    fun loadSubtitleUrls(title: String, labels: Array<String>, checkedIndex: Int, onPick: (Int) -> Any?) {
        // A checkedIndex of -1 shows no item checked. A pick dismisses the dialog before onPick
        // runs, and any dismissal starts the auto-hide again.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(labels, checkedIndex) { dialog, which ->
                dialog.dismiss()
                onPick(which)
            }
            .setOnDismissListener { scheduleControlsHide(this) }
            .show()
    }

    fun showOptionsDialog(title: String, items: List<app.player.AudioSubtitleOption>, onPick: (Int) -> Any?, checkedIndex: Int) {
        // A row with meta reads like "English  (5.1)"; without meta only the title shows.
        val labels = items.map { if (it.meta.isNullOrBlank()) it.title else "${it.title}  (${it.meta})" }.toTypedArray()
        loadSubtitleUrls(title, labels, checkedIndex, onPick)
    }

    // --- Skip intro / recap / outro ---

    /** Shows the skip button while the position is inside an interval; auto-skips when set. */
    fun updateSkipOverlay() {
        // An interval is active from its start to one second before its end: for an intro from 30
        // to 90 s, the button shows from 30 s and goes at 89 s.
        val exo = player ?: return
        val positionSec = exo.currentPosition / 1000.0
        val current = skipIntervals.firstOrNull { positionSec >= it.startTime && positionSec < it.endTime - 1 }
        // Outside every interval, or in one whose type was already skipped, the button hides and
        // no interval stays active.
        if (current == null || current.type in subtitleIds) {
            if (activeSkipInterval != null) hideIntroSkip(false)
            activeSkipInterval = null
            return
        }
        // The auto-skip choice and the button text are set only on entering a new interval; later
        // ticks only move the progress bar.
        if (current != activeSkipInterval) {
            activeSkipInterval = current
            val auto = when (current.type) {
                "intro" -> playback.autoSkipIntro
                "recap" -> playback.autoSkipRecap
                else -> if (isSeries) playback.autoSkipOutro else playback.autoSkipMovieCredits
            }
            if (auto) {
                applySkipInterval(current)
                return
            }
            buttonSkipText.text = when (current.type) {
                "intro" -> "Skip Intro"
                "recap" -> "Skip Recap"
                else -> if (isSeries && nextVideo() != null) "Next Episode" else "Skip Credits"
            }
            introSkipContainer?.visibility = View.VISIBLE
            buttonSkipIntro.visibility = View.VISIBLE
            // The skip button takes focus only when neither the controls nor the episodes panel
            // show.
            if (!controlsVisible && !episodesVisible) buttonSkipIntro.requestFocus()
        }
        // The span is at least 1 s; at 60 s in an interval from 30 to 90 s the bar is filled to
        // (60 − 30) / 60 = 0.5.
        val span = (current.endTime - current.startTime).coerceAtLeast(1.0)
        skipProgressBar.pivotX = 0f
        skipProgressBar.scaleX = ((positionSec - current.startTime) / span).toFloat().coerceIn(0f, 1f)
    }

    fun applySkipInterval(interval: SkipInterval) {
        // Marked first so the next tick does not offer the same type again.
        subtitleIds.add(interval.type)
        hideIntroSkip(false)
        activeSkipInterval = null
        val next = nextVideo()
        // An outro on a series with a known next episode moves to that episode instead of seeking.
        if (interval.type == "outro" && isSeries && next != null) {
            playNextOrStart(next)
            return
        }
        // The end in seconds becomes milliseconds: 90.5 gives 90500.
        seekTo((interval.endTime * 1000).toLong())
    }

    fun hideIntroSkip(animate: Boolean) {
        // Hides both the container and the button.
        introSkipContainer?.visibility = View.GONE
        buttonSkipIntro.visibility = View.GONE
    }

    // --- Episodes, next episode, post-play ---

    suspend fun loadMeta(type: String, id: String): MetaDetail? =
        runCatching { AddonRepository(AddonStore(this)).meta(type, id) }.getOrNull()

    /** The series id of what is playing ([explicit] wins). */
    fun resolveContentId(explicit: String?): String? {
        // A non-blank explicit id wins; otherwise only a series gets an id.
        explicit?.takeIf { it.isNotBlank() }?.let { return it }
        if (!isSeries) return null
        // The add-on id comes first; otherwise contentId2 without its "addon_series_" prefix, e.g.
        // "addon_series_tt1:1:2" becomes "tt1:1:2", and then the episode suffix is stripped.
        val id = addonId2 ?: contentId2?.removePrefix("addon_series_") ?: return null
        return stripSeriesEpisodeSuffix(id, true)
    }

    fun showSeason(season: Int) {
        selectedSeason = season
        // An episode without a season is counted as season 0.
        episodeAdapter.episodes = episodeList.filter { (it.season ?: 0) == season }
        episodeAdapter.notifyDataSetChanged()
    }

    fun refreshEpisodesPanel() {
        episodeAdapter.notifyDataSetChanged()
    }

    fun showEpisodesPanel() {
        // Locks focus and stops the auto-hide so the controls stay away while the panel shows.
        episodesVisible = true
        focusLocked = true
        cancelControlsHide()
        overlay.visibility = View.GONE
        episodesPanel.visibility = View.VISIBLE
        // When the playing episode is not in the list, the index -1 is treated as 0.
        val index = episodeAdapter.episodes.indexOfFirst { (it.season ?: 0) == currentSeason && (it.episode ?: it.number) == currentEpisode }
        recyclerEpisodes.scrollToPosition(index.coerceAtLeast(0))
        // Posted so the list has laid out its rows before one of them takes focus.
        recyclerEpisodes.post { recyclerEpisodes.findViewHolderForAdapterPosition(index.coerceAtLeast(0))?.itemView?.requestFocus() }
    }

    /** While the episodes panel shows, the controls bar sits above it: its translation follows the panel's height. */
    fun updateControlsTranslation() {
        if (!episodesVisible) {
            // With the panel closed the controls go back to their own position.
            overlay.translationY = 0f
            return
        }
        overlay.translationY = -episodesPanel.height.toFloat()
    }

    /** Redraws what depends on the cast state: the play/pause button follows the session. */
    fun refreshCastState() = updatePlayingState()

    /** Shows the parents-guide warnings held in streamsCache at the top for a few seconds. */
    fun renderStreams() {
        // With no warnings the overlay hides. The 8000 ms task posted at the end runs on the main
        // handler, so onDestroy clears it.
        val warnings = streamsCache.filterIsInstance<tv.mitalin.iptv.util.Warning>()
        val container = warningsOverlay as? android.view.ViewGroup ?: return
        container.removeAllViews()
        if (warnings.isEmpty()) {
            container.visibility = View.GONE
            return
        }
        val text = TextView(this).apply {
            // Warnings read like "Violence: Severe   •   Language: Mild".
            this.text = warnings.joinToString("   \u2022   ") { "${it.label}: ${it.severity}" }
            setTextColor(android.graphics.Color.WHITE)
            textSize = 15f
            setBackgroundColor(android.graphics.Color.parseColor("#B3000000"))
            setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12))
        }
        container.addView(text)
        container.alpha = 1f
        container.visibility = View.VISIBLE
        handler.postDelayed(app.player.PlayerActionRunnable(this, 1), 8000L)
    }

    /** The sources button: lists this title's streams from the add-ons and plays the one picked. */
    fun loadStreamsIfNeeded() {
        // Does nothing without an add-on id; the media type defaults to "movie".
        val id = addonId2 ?: return
        val type = mediaType ?: "movie"
        cancelControlsHide()
        sourceSearchJob?.cancel()
        sourceSearchJob = lifecycleScope.launch {
            // Uses the cached add-on answer rather than forcing a refresh, and drops streams
            // without a URL.
            val streams = fetchAddonStreams(type, id, false).filter { !it.url.isNullOrBlank() }
            if (streams.isEmpty()) {
                Toast.makeText(this@AddonPlayerActivity, R.string.addon_detail_no_streams, Toast.LENGTH_SHORT).show()
                scheduleControlsHide(this@AddonPlayerActivity)
                return@launch
            }
            // Each row reads "name · title", leaving out whichever is null.
            val labels = streams.map { listOfNotNull(it.name, it.title).joinToString(" \u00b7 ") }.toTypedArray()
            // The playing stream is ticked when its URL is in the list; otherwise nothing is
            // ticked.
            loadSubtitleUrls(getString(R.string.addon_player_sources), labels, streams.indexOfFirst { it.url == contentId }) { which ->
                val url = streams[which].url
                // Picking the stream that is already playing changes nothing.
                if (url != null && url != contentId) {
                    contentId = url
                    pendingStream = null
                    reloadPlayer()
                }
            }
        }
    }

    fun hideEpisodesPanel() {
        // Unlocks focus, hides the panel and brings back the controls with their timer.
        episodesVisible = false
        focusLocked = false
        episodesPanel.visibility = View.GONE
        showOverlay()
    }

    /** The episode after the one playing, in season then episode order. */
    fun nextVideo(): MetaVideo? {
        // Season 0 and entries that are not episodes are left out. With S1E1 to S1E10 and S2E1,
        // playing S1E10 gives S2E1.
        if (!isSeries || episodeList.isEmpty()) return null
        val ordered = episodeList.filter { it.isEpisode && (it.season ?: 0) > 0 }
            .sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: it.number ?: 0 }))
        val i = ordered.indexOfFirst { (it.season ?: 0) == currentSeason && (it.episode ?: it.number ?: 0) == currentEpisode }
        // The last episode, or a current episode not found in the list, gives null.
        return if (i >= 0) ordered.getOrNull(i + 1) else null
    }

    /** Plays the next episode when there is one and autoplay allows it. */
    fun playNextEpisode(): Boolean {
        // Nothing plays when autoplay of the next episode is off or blocked.
        if (!playback.streamAutoPlayNextEpisodeEnabled || autoPlayBlocked) return false
        val next = nextVideo() ?: return false
        playNextOrStart(next)
        return true
    }

    fun playNextOrStart(video: MetaVideo) {
        // Hides the post-play card first, which also stops the countdown.
        startingNextEpisode = true
        hidePostPlay()
        playEpisode(video)
    }

    /** Opens the stream picker of [video] (autoplay picks the same add-on/binge group again). */
    fun playEpisode(video: MetaVideo) {
        // Forced save first, so the resume point holds before this activity finishes.
        saveProgress(true, false)
        val type = mediaType ?: "series"
        val seriesId = resolveContentId(null) ?: return
        val season = video.season ?: 0
        val episode = video.episode ?: video.number ?: 0
        val intent = Intent(this, tv.mitalin.iptv.ui.addon.AddonStreamsActivity::class.java)
            .putExtra("extra_addon_type", type)
            .putExtra("extra_addon_id", video.id.takeIf { it.isNotBlank() } ?: "$seriesId:$season:$episode")
            .putExtra("extra_addon_meta_id", seriesId)
            .putExtra("extra_addon_name", channelName)
            .putExtra("extra_addon_poster", posterUrl)
            .putExtra("extra_addon_background", background)
            .putExtra("extra_addon_logo", logo)
            .putExtra("extra_addon_season", season)
            .putExtra("extra_addon_episode", episode)
            .putExtra("extra_addon_episode_title", video.displayName)
            .putExtra("extra_addon_episode_thumbnail", video.thumbnail)
            .putExtra("extra_addon_from_continue_watching", true)
            .putExtra("extra_addon_force_manual", !playback.streamAutoPlayNextEpisodeEnabled)
        // The stream picker takes over playback; this player finishes right after starting it.
        startActivity(intent)
        finish()
    }

    /** Near the end of an episode: the card that counts down to the next one. */
    private fun checkPostPlay() {
        // Shown at most once while postPlayShown is true, and only for a series with a known
        // duration.
        val exo = player ?: return
        if (postPlayShown || !isSeries || exo.duration <= 0) return
        val remaining = exo.duration - exo.currentPosition
        // In minutes mode with 2 minutes, the card shows once 120000 ms or less remain. In percent
        // mode with 90, it shows at 54 of 60 minutes, since 54 × 100 / 60 = 90.
        val reached = if (playback.nextEpisodeThresholdMode == "minutes") {
            remaining <= playback.nextEpisodeThresholdMinutesBeforeEnd * 60_000L
        } else {
            exo.currentPosition * 100 / exo.duration >= playback.nextEpisodeThresholdPercent
        }
        // Needs time left and a known next episode; the very end goes through onPlaybackCompleted
        // instead.
        if (reached && remaining > 0) nextVideo()?.let { showPostPlayCard(it) }
    }

    fun showPostPlayCard(video: MetaVideo) {
        // Set first, so the next tick of checkPostPlay does not show the card again.
        postPlayShown = true
        postPlayTitle.text = video.displayName
        postPlayMeta.text = "S${video.season ?: 0} E${video.episode ?: video.number ?: 0}"
        video.thumbnail?.let { Coil.imageLoader(this).enqueue(ImageRequest.Builder(this).data(it).target(postPlayThumb).build()) }
        postPlayCard.visibility = View.VISIBLE
        postPlayAction.setOnClickListener(app.player.NextVideoClickListener(this, video, 0))
        postPlayCard.setOnClickListener(app.player.NextVideoClickListener(this, video, 1))
        // The card takes focus only when the episodes panel does not hold it.
        if (!episodesVisible && !focusLocked) postPlayCard.requestFocus()
        // The 10-second countdown runs only with autoplay on and not blocked; otherwise the
        // counter stays empty.
        if (playback.streamAutoPlayNextEpisodeEnabled && !autoPlayBlocked) {
            countdownLeft = 10
            postPlayCountdown.text = countdownLeft.toString()
            countdownHandler.removeCallbacks(countdownRunnable)
            countdownHandler.postDelayed(countdownRunnable, 1000L)
        } else {
            postPlayCountdown.text = ""
        }
    }

    fun hidePostPlay() {
        // Clearing the flag also makes a countdown tick already posted stop at once.
        postPlayShown = false
        countdownHandler.removeCallbacks(countdownRunnable)
        postPlayCard.visibility = View.GONE
    }

    /** The end of the stream: watched, then the next episode or the end of playback. */
    fun onPlaybackCompleted() {
        // Forced save marked as watched; a series then tries the next episode, and anything else
        // ends the activity.
        outroHandled = true
        saveProgress(true, true)
        if (isSeries && playNextEpisode()) return
        finish()
    }

    companion object {
        /**
         * The speeds offered in the speed panel.
         */
        @JvmField
        val playbackSpeeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

        @JvmStatic
        fun scheduleControlsHide(activity: AddonPlayerActivity) {
            activity.handler.removeCallbacks(activity.hideControlsTask)
            if (activity.player?.isPlaying == true && !activity.focusLocked) {
                activity.handler.postDelayed(activity.hideControlsTask, activity.hideDelayMs.coerceAtLeast(1000L))
            }
        }

        @JvmStatic
        fun resumePlayback(activity: AddonPlayerActivity, positionMs: Long) {
            activity.seekTo(positionMs)
            activity.player?.playWhenReady = true
        }

        @JvmStatic
        fun onEpisodesUnavailable(activity: AddonPlayerActivity) {
            activity.episodesVisible = false
            activity.focusLocked = false
            scheduleControlsHide(activity)
        }

        /**
         * Returns the detail from loadMeta, or null when the lookup fails.
         */
        @JvmStatic
        suspend fun resolveSeriesDetail(activity: AddonPlayerActivity, type: String, id: String): MetaDetail? =
            activity.loadMeta(type, id)

        /** "series:<id>" asks for the streams of that series id. */
        @JvmStatic
        suspend fun resolveSeriesStream(activity: AddonPlayerActivity, id: String): List<Any?> =
            AddonRepository(AddonStore(activity)).streams("series", id.removePrefix("series:"), true)

        /**
         * Duplicates dropped and sorted: [2, 1, 2] gives [1, 2]; sortedCopy and distinctSeasons
         * give the same.
         */
        @JvmStatic
        fun sortedSeasons(seasons: List<Int>): List<Int> = seasons.distinct().sorted()

        @JvmStatic
        fun sortedCopy(seasons: List<Int>): List<Int> = sortedSeasons(seasons)

        @JvmStatic
        fun distinctSeasons(seasons: List<Int>): List<Int> = sortedSeasons(seasons)

        /** "1:05:09" or "5:09". */
        @JvmStatic
        fun formatTime(ms: Long): String {
            // Negative input shows as 0:00; 3909000 ms is 3909 s, which gives 1:05:09, and 309000
            // ms gives 5:09.
            val total = (ms / 1000).coerceAtLeast(0)
            val h = total / 3600
            val m = (total % 3600) / 60
            val s = total % 60
            return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
        }

        /**
         * A sign is always shown except for zero: 120 gives "+120 ms" and -40 gives "-40 ms".
         */
        @JvmStatic
        fun formatSyncOffset(ms: Int): String = if (ms == 0) "0 ms" else String.format(Locale.US, "%+d ms", ms)

        /**
         * Normal speed shows "1x" rather than "1.0x"; 1.5 shows "1.5x".
         */
        @JvmStatic
        fun formatSpeed(speed: Float): String = if (speed == 1f) "1x" else "${speed}x"

        @JvmStatic
        fun styleOptionButton(view: TextView, activity: AddonPlayerActivity, focused: Boolean) {
            view.setTextColor(if (focused) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            view.background = GradientDrawable().apply {
                cornerRadius = activity.dpToPx(8).toFloat()
                setColor(if (focused) 0xFFFFFFFF.toInt() else 0x33FFFFFF)
            }
        }

        private fun subtitleMimeType(url: String): String {
            // Only the last path segment counts, without the query, and it is lowercased:
            // "sub.SRT" ends in ".srt" and, like any other extension, falls to SubRip.
            val path = Uri.parse(url).lastPathSegment.orEmpty().lowercase(Locale.ROOT)
            return when {
                path.endsWith(".ass") || path.endsWith(".ssa") -> MimeTypes.TEXT_SSA
                path.endsWith(".vtt") -> MimeTypes.TEXT_VTT
                path.endsWith(".ttml") || path.endsWith(".xml") -> MimeTypes.APPLICATION_TTML
                else -> MimeTypes.APPLICATION_SUBRIP
            }
        }

        /**
         * The right column of the subtitle dialog: one row per text track of [lang] in [optionMap]
         * (language -> its TrackPathEntry list; [options] are the rows shown without one), the
         * playing one ticked. A click selects the track and closes [dialog].
         */
        fun showSubtitleOptions(
            dialog: android.app.Dialog, container: LinearLayout, lang: String, optionMap: LinkedHashMap<*, *>,
            options: List<*>, selectedView: kotlin.jvm.internal.Ref.ObjectRef<View?>, activity: AddonPlayerActivity,
        ) {
            // A language missing from optionMap shows the options list instead; entries that are
            // not TrackPathEntry are skipped.
            container.removeAllViews()
            val tracks = (optionMap[lang] as? List<*>) ?: options
            for (entry in tracks) {
                val track = entry as? app.player.TrackPathEntry ?: continue
                val row = TextView(activity)
                row.text = if (track.isActive) "\u2713  ${track.label}" else track.label
                row.isFocusable = true
                row.isClickable = true
                row.setPadding(activity.dpToPx(20), activity.dpToPx(12), activity.dpToPx(20), activity.dpToPx(12))
                styleOptionButton(row, activity, false)
                row.setOnFocusChangeListener { view, hasFocus -> styleOptionButton(view as TextView, activity, hasFocus) }
                row.setOnClickListener {
                    activity.selectSubtitleTrack(track.trackIndex, track.groupIndex)
                    updateSubtitleState(activity)
                    dialog.dismiss()
                }
                container.addView(row)
                // With several active entries, selectedView ends on the last of them.
                if (track.isActive) selectedView.element = row
            }
        }

        /** After a subtitle choice: the subtitle button shows whether a text track plays. */
        fun updateSubtitleState(activity: AddonPlayerActivity) {
            // True when any text group is selected in the current tracks; the button's activated
            // state follows it.
            val playing = activity.player?.currentTracks?.groups
                ?.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected } == true
            activity.buttonSubtitle.isActivated = playing
            scheduleControlsHide(activity)
        }

        /** The request that plays this title on the paired TV, or null without a title id. */
        suspend fun resolveStreamSource(activity: AddonPlayerActivity): app.remote.PlayMediaRequest? {
            // The media type falls back to the series flag, and the stream URL in contentId goes
            // along with the title's details.
            val id = activity.addonId2 ?: return null
            return app.remote.RemoteStatusFactory.createLaunchRequest(
                activity, activity.mediaType ?: (if (activity.isSeries) "series" else "movie"), id,
                activity.channelName, activity.posterUrl, activity.background, activity.synopsis,
                activity.currentSeason, activity.currentEpisode, activity.contentId, null
            )
        }

        /** The add-on player intent for one stream and its title. */
        @JvmStatic
        fun createIntent(
            context: Context,
            streamUrl: String,
            contentId: String?,
            title: String,
            posterUrl: String? = null,
            backdropUrl: String? = null,
            logo: String? = null,
            rating: String? = null,
            meta: String? = null,
            cast: String? = null,
            director: String? = null,
            synopsis: String? = null,
            mediaType: String? = null,
            addonId: String? = null,
            season: Int = -1,
            episode: Int = -1,
            episodeTitle: String? = null,
            episodeThumbnail: String? = null,
            imdbId: String? = null,
            tmdbId: Int = 0,
        ): Intent = Intent(context, AddonPlayerActivity::class.java).apply {
            // Each argument goes in under its own "extra_addon_player_" key; season and episode
            // default to -1 and the TMDB id to 0.
            putExtra("extra_addon_player_stream_url", streamUrl)
            putExtra("extra_addon_player_content_id", contentId)
            putExtra("extra_addon_player_channel_name", title)
            putExtra("extra_addon_player_poster_url", posterUrl)
            putExtra("extra_addon_player_background_url", backdropUrl)
            putExtra("extra_addon_player_logo", logo)
            putExtra("extra_addon_player_rating", rating)
            putExtra("extra_addon_player_meta", meta)
            putExtra("extra_addon_player_cast", cast)
            putExtra("extra_addon_player_director", director)
            putExtra("extra_addon_player_synopsis", synopsis)
            putExtra("extra_addon_player_addon_type", mediaType)
            putExtra("extra_addon_player_addon_id", addonId)
            putExtra("extra_addon_player_season", season)
            putExtra("extra_addon_player_episode", episode)
            putExtra("extra_addon_player_episode_title", episodeTitle)
            putExtra("extra_addon_player_episode_thumbnail", episodeThumbnail)
            putExtra("extra_addon_player_imdb_id", imdbId)
            putExtra("extra_addon_player_tmdb_id", tmdbId)
        }
    }
}
