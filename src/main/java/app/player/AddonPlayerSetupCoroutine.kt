/*
 * Prepares the add-on player screen on the passed activity, which holds all state; the function
 * keeps only locals. It first checks off the main thread whether the stream is allowed for the
 * profile, then applies any parental block, and stops there if either refuses. It then inflates
 * the layout, copies the launching intent's extras into activity fields, binds views, styles them
 * and wires listeners and adapters. The order matters: the layout comes before view lookups, views
 * before listeners, and initPlayer before playback starts. Playback then starts at a
 * picture-in-picture position, at zero, or through a coroutine built from ResumePlaybackRestorer.
 */
package app.player

import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.addon.ui.BackPressHandler
import app.addon.ui.RoundOutlineProvider
import app.addon.ui.SelectorAdapter
import app.cast.ClickHandler
import app.cast.SeekBarListener
import app.dialog.LifecycleRefreshObserver
import app.dialog.PrefsWatcher
import app.ui.LayoutFactory
import app.remote.FocusChangeDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.addon.SkipSegmentsClient
import tv.mitalin.iptv.addon.parseSeriesSeasonEpisode
import tv.mitalin.iptv.data.AppSettings
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.StreamAccessChecker
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.util.AudioSubtitleRenderersFactory
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.PlaybackErrorUtils
import app.kotlin.SupportUtils

/**
 * Suspends once, for the access check, so it must run in a coroutine; every step after that
 * suspension runs on the caller's dispatcher.
 */
suspend fun AddonPlayerSetupCoroutine(activity: AddonPlayerActivity, addonId: String, extras: Bundle) {
    // A missing stream URL extra reaches the checker as an empty string rather than null; the same
    // extra is read again further down, where null finishes the activity.
    val streamAccessChecker = StreamAccessChecker(
        PlaybackOriginStore(activity),
        activity.intent.getStringExtra("extra_addon_player_stream_url").orEmpty(),
    )
    // The check runs on the IO dispatcher so the main thread does not wait on it.
    val allowed = withContext(Dispatchers.IO) { streamAccessChecker.isAllowed(addonId) }
    // The activity can finish or be destroyed while the check is suspended, so setup stops before
    // touching its window or views.
    if (activity.isFinishing || activity.isDestroyed) return
    // A refused source shows the message screen and returns before any layout or player exists.
    if (!allowed) {
        SupportUtils.showMessageScreen(activity, "This content or source is restricted for this profile.")
        return
    }
    // The parental check runs only after access passed; any non-null reason is shown as the
    // message.
    val parentalBlock = SupportUtils.getParentalBlockReason(activity)
    if (parentalBlock != null) {
        SupportUtils.showMessageScreen(activity, parentalBlock)
        return
    }
    // Set only once both checks have passed, so refused content never gets this flag.
    activity.backgroundPlaybackAllowed = true
    LifecycleRefreshObserver(PlayerActionLambda(activity, 1), AddonPlayerAction(activity, 0), activity, activity)
    // The screen stays on during playback.
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // The hardware volume keys control playback volume.
    activity.volumeControlStream = AudioManager.STREAM_MUSIC
    // Must precede every findViewById below, which would otherwise return null.
    activity.setContentView(R.layout.activity_addon_player)
    activity.settings = AppSettings(activity)
    activity.playback = AddonPlaybackStore(activity)
    // Without a stream URL there is nothing to play, so the activity finishes and setup returns.
    activity.contentId = activity.intent.getStringExtra("extra_addon_player_stream_url") ?: run {
        activity.finish()
        return
    }

    // The second lambda counts as true only when load() returns exactly true; a false or null
    // result both give false.
    PrefsWatcher({ PlayerActionLambda(activity, 2).invoke() }, { AddonContentLoader(activity).load() == true }, activity, activity)
    activity.channelName = activity.intent.getStringExtra("extra_addon_player_channel_name").orEmpty()
    activity.contentId2 = activity.intent.getStringExtra("extra_addon_player_content_id")
    activity.posterUrl = activity.intent.getStringExtra("extra_addon_player_poster_url")
    activity.background = activity.intent.getStringExtra("extra_addon_player_background_url")
    activity.logo = activity.intent.getStringExtra("extra_addon_player_logo")
    activity.rating = activity.intent.getStringExtra("extra_addon_player_rating")
    activity.meta = activity.intent.getStringExtra("extra_addon_player_meta")
    activity.cast = activity.intent.getStringExtra("extra_addon_player_cast")
    activity.director = activity.intent.getStringExtra("extra_addon_player_director")
    activity.synopsis = activity.intent.getStringExtra("extra_addon_player_synopsis")
    activity.mediaType = activity.intent.getStringExtra("extra_addon_player_addon_type")
    activity.addonId2 = activity.intent.getStringExtra("extra_addon_player_addon_id")

    // Any of three signals marks a series. For example, mediaType "Series" matches ignoring case,
    // and a null mediaType with contentId2 "addon_series_x" matches by prefix; a null mediaType on
    // its own never matches.
    val isSeries = activity.mediaType.equals("series", ignoreCase = true) ||
        activity.contentId2?.startsWith("series_") == true ||
        activity.contentId2?.startsWith("addon_series_") == true
    // addonId2 is parsed first and contentId2 only if that yields null; films skip parsing, so
    // both parsed values stay -1.
    val seasonEpisode = if (isSeries) {
        parseSeriesSeasonEpisode(activity.addonId2)
            ?: parseSeriesSeasonEpisode(activity.contentId2)
    } else null
    val seasonFromId = seasonEpisode?.first ?: -1
    val episodeFromId = seasonEpisode?.second ?: -1
    // A positive intent extra wins over the parsed value. For example, a season extra of 0 with a
    // parsed pair (2, 5) gives season 2; with no pair it gives -1.
    activity.currentSeason = if (isSeries) {
        activity.intent.getIntExtra("extra_addon_player_season", -1).takeIf { it > 0 } ?: seasonFromId
    } else -1
    activity.currentEpisode = if (isSeries) {
        activity.intent.getIntExtra("extra_addon_player_episode", -1).takeIf { it > 0 } ?: episodeFromId
    } else -1
    activity.episodeThumbnail = activity.intent.getStringExtra("extra_addon_player_episode_title")
    activity.episodeThumbnail2 = activity.intent.getStringExtra("extra_addon_player_episode_thumbnail")
    activity.playbackState = activity.intent.getStringExtra("extra_addon_player_imdb_id")
    activity.episodeNumber = activity.intent.getIntExtra("extra_addon_player_tmdb_id", 0)

    // The external player is used only without addonId2 and with mode 1 or higher. Success
    // finishes this activity; if no app handles the intent, the exception is swallowed and setup
    // goes on with the built-in player.
    if (activity.addonId2 == null && activity.settings.externalPlayerMode >= 1) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(Uri.parse(activity.contentId), "video/*")
                }
            )
            activity.finish()
            return
        } catch (_: ActivityNotFoundException) {
        }
    }

    // as? checks only that the value is a Map, not its key and value types; any other value gives
    // null headers.
    @Suppress("UNCHECKED_CAST")
    val requestHeaders = activity.intent.getSerializableExtra("extra_addon_player_request_headers") as? Map<String, String>
    activity.params = requestHeaders
    activity.preferredAddonName = activity.intent.getStringExtra("extra_addon_player_stream_addon_name")
    activity.subtitle = activity.intent.getStringExtra("extra_addon_player_stream_label")
    // The stored speed is clamped, so 3.0 becomes 2.0 and 0.1 becomes 0.25.
    activity.playbackSpeed = activity.settings.prefs.getFloat("vod_playback_speed", 1.0f).coerceIn(0.25f, 2.0f)

    @Suppress("UNCHECKED_CAST")
    activity.availableStreams = (activity.intent.getSerializableExtra("extra_addon_player_subtitles") as? List<String>).orEmpty()
    // These three lists are read separately, and each missing extra becomes empty on its own.
    activity.qualities = activity.intent.getStringArrayListExtra("extra_addon_player_candidate_urls")?.toList().orEmpty()
    activity.titles = activity.intent.getStringArrayListExtra("extra_addon_player_candidate_addons")?.toList().orEmpty()
    activity.subtitles = activity.intent.getStringArrayListExtra("extra_addon_player_candidate_labels")?.toList().orEmpty()
    // The current URL's position among the candidates, or 0 if absent. For example, with
    // candidates [a, b], URL b gives 1 and URL c gives 0.
    activity.index = activity.qualities.indexOf(activity.contentId).takeIf { it >= 0 } ?: 0
    activity.isSeries = isSeries
    activity.playerView = activity.findViewById(R.id.playerView)
    // Built from playerView, so playerView has to be bound just before this line.
    activity.loadingHint = PlaybackErrorUtils.createOverlayMessageView(activity.playerView)
    activity.overlay = activity.findViewById(R.id.overlay)
    activity.focusCatcher = activity.findViewById(R.id.focus_catcher)
    activity.textTitle = activity.findViewById(R.id.text_title)
    activity.imageLogo = activity.findViewById(R.id.image_logo)
    activity.statusText = activity.findViewById(R.id.status_pill)
    activity.speedLabel = activity.findViewById(R.id.speed_text)
    activity.statusTextView = activity.findViewById(R.id.time_text)
    activity.seekBar = activity.findViewById(R.id.seek_bar)
    activity.buttonPlayPause = activity.findViewById(R.id.button_play_pause)
    activity.buttonNextEpisode = activity.findViewById(R.id.backdrop_image)
    activity.buttonEpisodes = activity.findViewById(R.id.button_episodes)
    activity.buttonSpeed = activity.findViewById(R.id.button_settings)
    activity.buttonAudio = activity.findViewById(R.id.button_play)
    activity.buttonSubtitle = activity.findViewById(R.id.button_back)
    activity.buttonAspect = activity.findViewById(R.id.button_aspect)
    // Optional views use safe calls, so a layout without this ID skips its listeners instead of
    // crashing.
    activity.findViewById<View>(R.id.button_metadata)?.apply {
        setOnClickListener(ClickHandler(activity, 22, this))
        onFocusChangeListener = ControlFocusListener(activity, 0)
    }
    activity.findViewById<View>(R.id.button_speed)?.setOnClickListener(AddonPlayerClickListener(activity, 0))
    activity.findViewById<View>(R.id.button_cast)?.setOnClickListener(AddonPlayerClickListener(activity, 10))
    activity.findViewById<View>(R.id.image_cast)?.setOnClickListener(AddonPlayerClickListener(activity, 13))
    activity.buttonSkipIntro = activity.findViewById(R.id.button_skip_intro)
    activity.buttonSkipText = activity.findViewById(R.id.skip_button_text)
    activity.introSkipContainer = activity.findViewById(R.id.intro_skip_container)
    activity.skipProgressBar = activity.findViewById(R.id.skip_progress_bar)
    activity.textClockView = activity.findViewById(R.id.text_clock)
    activity.infoText = activity.findViewById(R.id.text_info)
    activity.episodesPanel = activity.findViewById(R.id.episodes_panel)
    activity.episodesPanelContainer = activity.findViewById(R.id.episodes_panel_container)
    activity.secondaryTextView = activity.findViewById(R.id.textSubtitleValue)
    activity.recyclerSeasons = activity.findViewById(R.id.recycler_seasons)
    activity.recyclerEpisodes = activity.findViewById(R.id.recycler_episodes)
    activity.loadingOverlay = activity.findViewById(R.id.loading_overlay)
    activity.loadingStep = activity.findViewById(R.id.loading_step)
    activity.loadingSubStep = activity.findViewById(R.id.loading_substep)
    activity.speedPanel = activity.findViewById(R.id.speed_panel)
    activity.speedOptionsContainer = activity.findViewById(R.id.speed_options_container)
    activity.postPlayCard = activity.findViewById(R.id.post_play_card)
    activity.postPlayThumb = activity.findViewById(R.id.post_play_thumb)
    activity.postPlayLabel = activity.findViewById(R.id.post_play_label)
    activity.postPlayTitle = activity.findViewById(R.id.post_play_title)
    activity.postPlayMeta = activity.findViewById(R.id.post_play_meta)
    activity.postPlayAction = activity.findViewById(R.id.post_play_action)
    activity.postPlayCountdown = activity.findViewById(R.id.post_play_countdown)
    // One accent color from the stored theme tints the post-play texts, the card, the skip button
    // and the progress bar.
    val layoutStore = AddonLayoutStore(activity)
    val accent = AddonAppearance.accentFor(layoutStore.colorTheme)
    activity.postPlayLabel.setTextColor(accent)
    activity.postPlayCountdown.setTextColor(accent)
    // The television UI mode or a leanback or television system feature counts,
    // so TV-class devices get their own corner radii.
    val leanbackEnabled =
        (activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    // TV-class devices get radii of 14 and 8; other devices get 16 for both.
    activity.applyRoundedBackground(activity.postPlayCard, if (leanbackEnabled) 14f else 16f, accent)
    activity.applyRoundedBackground(activity.buttonSkipIntro, if (leanbackEnabled) 8f else 16f, accent)
    activity.skipProgressBar.setBackgroundColor(accent)
    // The outline provider only takes effect on drawing when clipToOutline is true, which the next
    // line sets.
    activity.postPlayThumb.outlineProvider = RoundOutlineProvider(1, activity)
    activity.postPlayThumb.clipToOutline = true
    if (!activity.isSeries) {
        // These series-only buttons take no space for films.
        activity.buttonNextEpisode.visibility = View.GONE
        activity.buttonEpisodes.visibility = View.GONE
    }
    // The same TV test as above, computed again, here picks the padding of the episodes panel.
    val compactPanelUi = (activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    activity.episodesPanel.setOnClickListener(AddonPlayerClickListener(activity, 11))
    activity.updatePlayerWidth()
    activity.episodesPanelContainer?.run {
        isClickable = true
        // Padding is 22 horizontal and 20 top on TV-class devices, 18 and 16 elsewhere; the bottom
        // is always 16 dp.
        val horizontalPadding = activity.dpToPx(if (compactPanelUi) 22 else 18)
        val topPadding = activity.dpToPx(if (compactPanelUi) 20 else 16)
        setPadding(horizontalPadding, topPadding, horizontalPadding, activity.dpToPx(16))
        val radius = activity.dpToPx(16).toFloat()
        val drawable = LayoutFactory.createDrawable(0)
        // GradientDrawable reads corner pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the two left corners are rounded.
        drawable.cornerRadii = floatArrayOf(radius, radius, 0f, 0f, 0f, 0f, radius, radius)
        drawable.setColor(Color.parseColor("#12161F"))
        // Draws a 1 dp stroke around the filled drawable.
        LayoutFactory.applyStrokeBackground("#24FFFFFF", drawable, activity.dpToPx(1), this, drawable)
    }
    activity.secondaryTextView?.run {
        AddonPlayerActivity.Companion.styleOptionButton(this, activity, false)
        onFocusChangeListener = FocusChangeDispatcher(this, 5, activity)
        setOnClickListener(AddonPlayerClickListener(activity, 12))
        setOnKeyListener(PlayerKeyHandler(activity, 3))
    }
    // Seasons scroll horizontally and episodes vertically; itemAnimator is null on both lists, so
    // item changes show without animation.
    activity.seasonAdapter = SelectorAdapter(AddonPlayerAction(activity, 5), PlayerActionLambda(activity, 11), PlayerActionLambda(activity, 12))
    activity.recyclerSeasons.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    activity.recyclerSeasons.adapter = activity.seasonAdapter
    activity.recyclerSeasons.itemAnimator = null
    // Three lambdas cast untyped results to Boolean or Int; a result of any other type would throw
    // ClassCastException when the adapter calls them.
    activity.episodeAdapter = EpisodeAdapter({ AddonPlayerAction(activity, 6)(it) }, { PlayerActionLambda(activity, 13)() }, { AddonPlayerAction(activity, 7)(it) as Boolean }, { AddonPlayerAction(activity, 3)(it) as Boolean }, { AddonPlayerAction(activity, 4)(it) as Int })
    activity.recyclerEpisodes.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    activity.recyclerEpisodes.adapter = activity.episodeAdapter
    activity.recyclerEpisodes.itemAnimator = null
    // Runs only after both adapters and layout managers are set.
    activity.setupRecyclers()

    // -1 marks that no picture-in-picture resume position was passed.
    val pipResumePositionMs = activity.intent.getLongExtra("extra_addon_player_tv_pip_resume_pos_ms", -1L)
    // A known audio route can load a delay saved for that device. In every case the current delay
    // is copied into the renderers factory's shared field, so the delay applies with or without a
    // route.
    val audioRoute = activity.getAudioDeviceKey()
    if (audioRoute != null) {
        activity.audioRoute = audioRoute
        if (activity.playback.rememberAudioDelayPerDevice) {
            activity.audioDelayMs = activity.playback.getAudioDelayForRoute(audioRoute)
        }
        AudioSubtitleRenderersFactory.audioDelayMs = activity.audioDelayMs
    } else {
        AudioSubtitleRenderersFactory.audioDelayMs = activity.audioDelayMs
    }
    activity.refreshOverlay()
    val startFromZero = activity.intent.getBooleanExtra("extra_addon_player_start_from_zero", false)
    // Both a picture-in-picture resume and a start-from-zero request clear the resume percent and
    // position, so an older resume never overrides them.
    if (startFromZero || pipResumePositionMs >= 0L) {
        activity.resumePercent = -1f
        activity.lastPositionMs = 0L
    } else {
        activity.resumePercent = activity.intent.getFloatExtra("extra_addon_player_resume_percent", -1f)
        activity.lastPositionMs = activity.intent.getLongExtra("extra_addon_player_resume_percent_updated_unix", 0L)
    }
    // Resume is skipped when any of three holds: start from zero, a picture-in-picture position,
    // or no contentId2 to look a resume up by.
    activity.skipResume = startFromZero || pipResumePositionMs >= 0L || activity.contentId2 == null
    // Remote keys land on the focus catcher first; it takes focus now so the first key press
    // reaches this handler.
    activity.focusCatcher.setOnKeyListener(PlayerKeyHandler(activity, 0))
    activity.focusCatcher.requestFocus()
    activity.buttonPlayPause.setOnClickListener(AddonPlayerClickListener(activity, 2))
    activity.buttonNextEpisode.setOnClickListener(AddonPlayerClickListener(activity, 3))
    activity.buttonEpisodes.setOnClickListener(AddonPlayerClickListener(activity, 4))
    activity.buttonSpeed.setOnClickListener(AddonPlayerClickListener(activity, 5))
    activity.buttonAudio.setOnClickListener(AddonPlayerClickListener(activity, 6))
    activity.buttonSubtitle.setOnClickListener(AddonPlayerClickListener(activity, 7))
    activity.buttonAspect.setOnClickListener(AddonPlayerClickListener(activity, 8))
    activity.buttonSkipIntro.setOnClickListener(AddonPlayerClickListener(activity, 9))
    // One handler instance serves the skip button and both post-play views.
    val skipKeyHandler = PlayerKeyHandler(activity, 2)
    activity.buttonSkipIntro.setOnKeyListener(skipKeyHandler)
    activity.postPlayAction.setOnKeyListener(skipKeyHandler)
    activity.postPlayCard.setOnKeyListener(skipKeyHandler)
    // All ten controls share the same focus listener.
    listOf(
        activity.buttonPlayPause,
        activity.buttonNextEpisode,
        activity.buttonEpisodes,
        activity.buttonSpeed,
        activity.buttonAudio,
        activity.buttonSubtitle,
        activity.buttonAspect,
        activity.buttonSkipIntro,
        activity.postPlayAction,
        activity.postPlayCard
    ).forEach { view ->
        view.onFocusChangeListener = ControlFocusListener(activity, 1)
    }
    activity.seekBar.setOnClickListener(AddonPlayerClickListener(activity, 1))
    activity.seekBar.setOnSeekBarChangeListener(SeekBarListener(2, activity))
    activity.seekBar.setOnKeyListener(PlayerKeyHandler(activity, 1))
    // Called after the seek bar's listeners are attached.
    activity.setupSeekBar()
    // Tied to the activity's lifecycle, so the dispatcher drops the callback when the activity is
    // destroyed.
    activity.onBackPressedDispatcher.addCallback(activity, BackPressHandler(5, activity))
    // The player has to exist before any startPlayback call below.
    activity.initPlayer()
    // The save runs in lifecycleScope, so it is cancelled if the activity is destroyed first; with
    // no contentId2 nothing is saved.
    if (activity.playback.streamReuseLastLinkEnabled) {
        activity.contentId2?.let { key ->
            activity.lifecycleScope.launch { LastLinkSaver(activity, key).save() }
        }
    }
    activity.showLoadingState()

    // An IMDb ID is taken from addonId2 first and from contentId2 second; if neither has one,
    // nothing is loaded.
    if (activity.playback.parentalGuideEnabled) {
        (SkipSegmentsClient.extractImdbId(activity.addonId2)
            ?: SkipSegmentsClient.extractImdbId(activity.contentId2))
            ?.let { imdbId ->
                activity.lifecycleScope.launch { PlaybackStreamLoader(activity, imdbId).load() }
            }
    }
    if (activity.playback.postPlayRecommendationsEnabled) {
        if (SkipSegmentsClient.extractImdbId(activity.addonId2) == null) {
            SkipSegmentsClient.extractImdbId(activity.contentId2)
        }
    }
    // Only non-TV devices are forced to landscape and get setupControls.
    if (DisplayHelper.isNotTelevision(activity)) {
        DisplayHelper.setDefaultOrientation(activity, false)
        DisplayHelper.forceLandscape(activity)
        activity.setupControls()
    }
    if (activity.playback.transparentLetterbox) {
        // -16777216 is 0xFF000000, opaque black, used for both the shutter and the view
        // background.
        activity.playerView.setShutterBackgroundColor(-16777216)
        activity.playerView.setBackgroundColor(-16777216)
    }
    // The overlay is shown and its auto-hide timer cancelled, so controls stay visible while
    // loading.
    activity.showOverlay()
    activity.cancelControlsHide()

    val resumeContentId = activity.contentId2
    // A picture-in-picture position starts playback there at once. Start-from-zero or a missing
    // contentId2 starts at 0. Otherwise a coroutine launched from ResumePlaybackRestorer decides
    // the start, and its Job is kept in sessionHelper.
    if (pipResumePositionMs >= 0L) {
        activity.startPlayback(requestHeaders, pipResumePositionMs, false)
        activity.playbackHandler.post(activity.startPlaybackRunnable)
    } else if (startFromZero || resumeContentId == null) {
        activity.startPlayback(requestHeaders, 0L, false)
        activity.playbackHandler.post(activity.startPlaybackRunnable)
    } else {
        activity.sessionHelper = activity.lifecycleScope.launch(block = ResumePlaybackRestorer(activity, requestHeaders, resumeContentId, null))
    }
}
