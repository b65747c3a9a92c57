package tv.mitalin.iptv.ui.settings

import android.app.UiModeManager
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.q_2
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import M1.e0_2
import app.addon.ui.BackPressHandler
import app.host.HostActivity
import app.cast.ClickDispatcher2
import app.epg2.MultiActionReceiver
import app.home.channels.FunctionObserverAdapter
import app.kotlin.SupportUtils
import app.playlist.PrefsChangeListener
import app.search.DispatchAction
import app.settings.ActivityResultHandler
import app.settings.SelectorFunctions
import app.settings.SettingsHubAction3
import app.settings.SettingsTab
import app.settings.SettingsToggleCallback
import app.ui.AppearanceHelper
import kotlin.jvm.internal.l_2
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalControl2
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.worker.EpgSyncWorker
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.VolumeAudioProcessor

class SettingsHubActivity : HostActivity() {
    var pendingDrive = false
    var subtitleView: TextView? = null
    var overlayHandle: e0_2? = null
    var detailJob: Job? = null
    var pendingJobB: Job? = null
    var dirty = false
    var scrollView: ScrollView? = null
    var pendingCallback: l_2? = null
    lateinit var headerTitle: TextView
    lateinit var backButton: TextView
    lateinit var pageContainer: FrameLayout
    lateinit var profileManager: ProfileRepository
    lateinit var backupManager: BackupManager
    lateinit var appearanceSettings: AppearanceSettings
    lateinit var epgSettings: EpgSettingsStore
    lateinit var epgCancelObserver: DispatchAction
    lateinit var playbackSettings: PlaybackSettingsStore
    lateinit var parentalPrefs: ParentalControl2
    lateinit var prefsManager: AccountPrefs
    lateinit var playlistSettings: PlaylistSettingsStore

    val onPageSelected = PrefsChangeListener(2, this)
    var currentSection = "general"
    /**
     * Linked collections keep insertion order, which matches the order rows were added to the
     * page.
     */
    val registeredKeys = LinkedHashSet<String>()
    val cachedStatuses = LinkedHashMap<String, String>()
    val rowsByKey = LinkedHashMap<String, View>()

    val refreshTask = MultiActionReceiver(2, this)

    /**
     * Activity result launchers must be registered before the activity is started. Field
     * initialisers meet that, and a later registration would throw.
     */
    val resultLauncher = registerForActivityResult(q_2(1), ActivityResultHandler(this, 1))

    /**
     * Created lazily, on first access.
     */
    val appSettings = SupportUtils.createLazy(SettingsHubAction3(this, 0))

    val pickerLauncher = registerForActivityResult(q_2(5), ActivityResultHandler(this, 7))

    /**
     * Only four stored timeouts have their own labels. Any other value, including 4000 or one
     * outside the list, reads as "4 seconds".
     */
    fun timeoutLabel(): String = when (playbackSettings.getTimeoutMs()) {
        1000 -> "1 second"
        2000 -> "2 seconds"
        8000 -> "8 seconds"
        15000 -> "15 seconds"
        else -> "4 seconds"
    }

    /**
     * Rows are added in display order under "playback:" keys. statusFilter is passed to showPage
     * only after every row exists, so the filter sees the whole page.
     */
    fun buildPlaybackSection(statusFilter: String) {
        currentSection = "playback"
        showPage(SettingsTab.PLAYBACK, "Playback")
        val layout = createPageLayout()
        addSectionHeader(layout, "Startup and resume")
        addToggleRow(layout, key = "playback:resume_on_reopen", title = "Resume last channel on reopen", checked = prefsManager.isResumeLastChannelOnOpen, locked = false) { on -> prefsManager.isResumeLastChannelOnOpen=on }
        addToggleRow(layout, key = "playback:fullscreen_on_open", title = "Open fullscreen player on reopen", checked = prefsManager.isOpenFullscreenOnAppOpen, locked = false) { on -> prefsManager.isOpenFullscreenOnAppOpen=on }
        addSectionHeader(layout, "Picture-in-Picture & Background")
        addToggleRow(layout, key = "playback:pip", title = "Picture-in-Picture", checked = prefsManager.prefs.getBoolean("playback_pip_on_home", true), locked = !isSettingsLocked()) { on -> prefsManager.prefs.edit { putBoolean("playback_pip_on_home", on) } }
        addToggleRow(layout, key = "playback:pip_preview", title = "Picture-in-Picture from preview player", checked = prefsManager.prefs.getBoolean("playback_pip_from_preview", false), locked = !isSettingsLocked()) { on -> prefsManager.prefs.edit { putBoolean("playback_pip_from_preview", on) } }
        // These rows are left out on televisions. The stored values keep their defaults there and
        // can't be changed from this page.
        if (DisplayHelper.isNotTelevision(this)) {
            addToggleRow(layout, key = "playback:background_mobile", title = "Background playback", checked = prefsManager.prefs.getBoolean("playback_background_mobile", false), locked = !isSettingsLocked()) { on -> prefsManager.prefs.edit { putBoolean("playback_background_mobile", on) } }
            addToggleRow(layout, key = "playback:continue_search", title = "Continue playback in Search", checked = prefsManager.prefs.getBoolean("playback_continue_in_search", false), locked = false) { on -> prefsManager.prefs.edit { putBoolean("playback_continue_in_search", on) } }
        }
        if (DisplayHelper.isNotTelevision(this)) {
            addSectionHeader(layout, "Swipe controls")
            addToggleRow(layout, key = "playback:swipes", title = "Enable swipe controls", checked = prefsManager.prefs.getBoolean("playback_swipe_controls", true), locked = false) { on -> prefsManager.prefs.edit { putBoolean("playback_swipe_controls", on) } }
            addToggleRow(layout, key = "playback:swipe_channels", title = "Swipe to change channel", checked = prefsManager.prefs.getBoolean("playback_swipe_channels", false), locked = false) { on -> prefsManager.prefs.edit { putBoolean("playback_swipe_channels", on) } }
            addToggleRow(layout, key = "playback:swipe_brightness_volume", title = "Swipe to change brightness and volume", checked = prefsManager.prefs.getBoolean("playback_swipe_brightness_volume", true), locked = false) { on -> prefsManager.prefs.edit { putBoolean("playback_swipe_brightness_volume", on) } }
            // Rotation rows appear only on devices that are neither televisions nor tablets.
            if (!DisplayHelper.isTablet(this)) {
                addSectionHeader(layout, "Screen rotation")
                addToggleRow(layout, key = "playback:auto_rotate_preview", title = "Auto-rotate preview to fullscreen", checked = prefsManager.prefs.getBoolean("mobile_auto_rotate_preview", true), locked = false) { on -> prefsManager.prefs.edit { putBoolean("mobile_auto_rotate_preview", on) } }
                addToggleRow(layout, key = "playback:auto_rotate_exit_portrait", title = "Auto-rotate back to portrait", checked = prefsManager.prefs.getBoolean("mobile_auto_rotate_exit_to_portrait", false), locked = false) { on -> prefsManager.prefs.edit { putBoolean("mobile_auto_rotate_exit_to_portrait", on) } }
                addNoteRow(layout,
                    "When system auto-rotate is enabled on your phone, turning horizontal while a Live TV preview is open enters fullscreen automatically. Optionally turn back upright to return to preview.")
            }
        }
        addSectionHeader(layout, "Player")
        // Mode 1 is "Yes" and 2 is "VOD only". Any other stored value, 0 included, shows as "No".
        val extMode = playbackSettings.getExternalPlayerMode()
        val extLabel = when (extMode) {
            1 -> "Yes"
            2 -> "VOD only"
            else -> "No"
        }
        addValueRow(layout, "playback:external_player", "Use external player", extLabel, locked = !isSettingsLocked()) { showExternalPlayerPicker() }
        addToggleRow(layout, "playback:diagnostics", "Show stream diagnostics", playbackSettings.isShowDiagnosticsOverlay(), locked = false) { on -> playbackSettings.setShowDiagnosticsOverlay(on) }
        addToggleRow(layout, "playback:always_clock", "Always show clock in player", appearanceSettings.isClockAlwaysShownInPlayer(), locked = false) { on -> appearanceSettings.setClockAlwaysShownInPlayer(on) }
        addSectionHeader(layout, "Buffer")
        val rewindSecs = playbackSettings.getLiveRewindSeconds()
        // Zero means rewind is disabled. For example, 45 shows as "45 seconds".
        val rewindLabel = if (rewindSecs == 0) "Off" else "$rewindSecs seconds"
        addValueRow(layout, "playback:rewind", "Recent live rewind", rewindLabel, locked = !isSettingsLocked()) { showLiveRewindPicker() }
        addNoteRow(layout,
            "Rewind keeps compressed live data in memory, with a device-aware size limit. " +
            "High-bitrate feeds may have a shorter window. It clears on channel changes and app closure; no recording is saved.")
        val bufLabel = bufferSizeLabel(playbackSettings.getBufferSizeMs())
        addValueRow(layout, "playback:buffer", "Buffer size", bufLabel, locked = !isSettingsLocked()) { showBufferSizePicker() }
        addNoteRow(layout, "Restart Nuvexa to apply a new Live TV buffer size.")

        // A new store is made on every rebuild, and the same instance is handed to both VOD
        // pickers so they read and write through it.
        val vodStore = AddonPlaybackStore(this)
        val vodLookaheadSecs = vodStore.getVodLookaheadSeconds()
        val vodLookaheadLabel = formatIntervalWithNinetyOption(vodLookaheadSecs)
        addValueRow(layout, "playback:vod_lookahead", "VOD / Addon lookahead buffer",
            vodLookaheadLabel, locked = !isSettingsLocked()) { showVodPreBufferPicker(vodStore) }

        val vodRewindCacheSecs = vodStore.getVodRewindCacheSeconds()
        val vodRewindCacheLabel = formatIntervalOrOff(vodRewindCacheSecs)
        addValueRow(layout, "playback:vod_rewind_cache", "VOD / Addon rewind memory cache",
            vodRewindCacheLabel, locked = !isSettingsLocked()) { showVodRewindCachePicker(vodStore) }

        addNoteRow(layout,
            "VOD / Addon lookahead buffer controls how far ahead movies, series, addons, " +
            "and server streams are downloaded. Rewind memory cache keeps 15–30s (or a " +
            "custom amount) in memory for instant rewinding.")

        val catchupBufSecs = playbackSettings.getCatchupLookaheadSeconds()
        val catchupBufLabel = formatIntervalWithNinetyDefault(catchupBufSecs)
        addValueRow(layout, "playback:catchup_lookahead", "Catch-up lookahead buffer (post-buffer)",
            catchupBufLabel, locked = !isSettingsLocked()) { showCatchupPreBufferPicker() }

        // The stored value is clamped before labelling and falls back to 30 when unset. A stored
        // 300 displays as 120, and a negative value displays as 0.
        val catchupRewindCacheSecs = playbackSettings.prefs.getInt("catchup_rewind_cache_seconds", 30).coerceIn(0, 120)
        val catchupRewindCacheLabel = formatIntervalWithThirtyDefault(catchupRewindCacheSecs)
        addValueRow(layout, "playback:catchup_rewind_cache", "Catch-up rewind memory cache (pre-buffer)",
            catchupRewindCacheLabel, locked = !isSettingsLocked()) { showCatchupRewindCachePicker() }

        addNoteRow(layout,
            "Catch-up lookahead (post-buffer) controls how far ahead catch-up / timeshift TV programmes " +
            "are buffered. Catch-up rewind cache (pre-buffer) keeps recently watched seconds in " +
            "memory for instant backward seeking.")

        addToggleRow(layout, "playback:format", "Prefer HLS over MPEG-TS", playbackSettings.isPreferHlsStreamFormat(), locked = !isSettingsLocked()) { on -> playbackSettings.setPreferHlsStreamFormat(on) }
        addSectionHeader(layout, "Decoders")
        addValueRow(layout, "playback:audio_decoder", "Audio decoder", if (playbackSettings.isPreferSoftwareAudioDecoder()) "Software" else "Hardware", locked = !isSettingsLocked()) { showAudioDecoderPicker() }
        addValueRow(layout, "playback:video_decoder", "Video decoder", if (playbackSettings.prefs.getBoolean("prefer_software_video_decoder", false)) "Software" else "Hardware", locked = !isSettingsLocked()) { showVideoDecoderPicker() }
        addToggleRow(layout, "playback:hevc", "Prefer hardware HEVC decoding", playbackSettings.prefs.getBoolean("prefer_hardware_hevc", true), locked = !isSettingsLocked()) { on -> playbackSettings.prefs.edit { putBoolean("prefer_hardware_hevc", on) } }
        addSectionHeader(layout, "Frame rate and display")
        addToggleRow(layout, "playback:afr_vod", "Auto frame rate for VOD", playbackSettings.prefs.getBoolean("afr_enabled", false), locked = false) { on -> playbackSettings.prefs.edit { putBoolean("afr_enabled", on) } }
        addToggleRow(layout, "playback:afr_tv", "Auto frame rate for TV", playbackSettings.prefs.getBoolean("afr_enabled_live", false), locked = false) { on -> playbackSettings.prefs.edit { putBoolean("afr_enabled_live", on) } }
        addSectionHeader(layout, "Audio")
        addToggleRow(layout, "playback:surround", "Select surround audio track by default", playbackSettings.isPreferSurroundAudio(), locked = !isSettingsLocked()) { on -> playbackSettings.setPreferSurroundAudio(on) }
        addToggleRow(layout, "playback:passthrough", "Audio passthrough", playbackSettings.isAudioPassthrough(), locked = !isSettingsLocked()) { on -> playbackSettings.setAudioPassthrough(on) }
        val boostLevels = VolumeAudioProcessor.presetLevels
        // When passthrough is on, the PCM-only suffix is appended after the gain text. For
        // example, the label becomes "<gain> • PCM only (disable Passthrough for surround)".
        val boostLabel = "${formatGainLabel(playbackSettings.getAudioBoostDb())}${if (playbackSettings.isAudioPassthrough()) " • PCM only (disable Passthrough for surround)" else ""}"
        addValueRow(layout, "playback:audio_boost", "Audio boost", boostLabel, locked = !isSettingsLocked()) { showAudioBoostPicker() }
        addValueRow(layout, "playback:audio_preferences", "Audio track language", languageLabel(playbackSettings.prefs.getString("preferred_audio_language", "").orEmpty()), locked = !isSettingsLocked()) { showAudioLanguagePicker() }
        addSectionHeader(layout, "Subtitles")
        addValueRow(layout, "playback:subtitles", "Subtitle language", languageLabel(playbackSettings.getPreferredSubtitleLanguage()), locked = !isSettingsLocked()) { showSubtitleLanguagePicker() }
        addToggleRow(layout, "playback:subtitles_default", "Show subtitles automatically", playbackSettings.isShowSubtitlesByDefault(), locked = !isSettingsLocked()) { on -> playbackSettings.setShowSubtitlesByDefault(on) }

        addSubtitleSettings(layout)

        addSectionHeader(layout, "Seeking")
        addDurationRow(layout, "playback:skip_steps", "Skip steps", SelectorFunctions.forwardBackwardLabel)
        addValueRow(layout, "playback:vod_skip_steps", "VOD seek step", "${playbackSettings.getVodSeekStepSeconds()}s", locked = !isSettingsLocked()) { showVodSeekStepPicker() }
        addSectionHeader(layout, "Network")
        addValueRow(layout, "playback:ping", "Network ping test", "Test connectivity to a host", locked = !isSettingsLocked()) { showPingTestDialog() }
        showPage(statusFilter)
    }

    /** Apply current theme's background colours to the root elements. */
    fun applyThemeColors() {
        // The device counts as a television if any of the three checks holds. If the UI mode
        // service is unavailable, the safe call yields null and "== true" turns that term into
        // false, leaving only the feature flags.
        val isTelevision = (getSystemService(UI_MODE_SERVICE) as? UiModeManager)
            ?.let { it.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION } == true
            || packageManager.hasSystemFeature("android.software.leanback")
            || packageManager.hasSystemFeature("android.hardware.type.television")
        if (!isTelevision) {
            // The literal colours are fallbacks, used when the theme doesn't resolve the
            // attribute.
            val bg = AppearanceHelper.resolveThemeColor(this, R.attr.colorMobileCardBg, 0xFF0B0E11.toInt())
            findViewById<View>(R.id.settingsRoot).setBackgroundColor(bg)
            (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0).setBackgroundColor(bg)
        } else {
            val tvBg = AppearanceHelper.resolveThemeColor(this, R.attr.colorAppBg, 0xF2090D16.toInt())
            findViewById<View>(R.id.settingsRoot).setBackgroundColor(tvBg)
        }

        findViewById<View>(R.id.headerBar).setBackgroundColor(AppearanceHelper.resolveThemeColor(this, R.attr.colorCardFocus, 0xFF090D16.toInt()))
        val backView: View = findViewById(R.id.settingsBackButton)
        AppearanceHelper.setViewBackgroundRes(backView, R.drawable.bg_settings_back_button)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate and setContentView, otherwise the
        // inflated views won't pick up its attributes.
        AppearanceHelper.applyTheme(this, AppearanceHelper.loadAppearance(this).theme)
        super.onCreate(savedInstanceState)
        // A transparent window, no dim and no transition animation make the hub open over the
        // previous screen without a visible change.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.setDimAmount(0f)
        overridePendingTransition(0, 0)
        setContentView(R.layout.activity_binge_settings_hub)
        // This runs after setContentView because applyThemeColors looks up views from this layout.
        applyThemeColors()
        applyTabletLayout()
        headerTitle = findViewById(R.id.settingsHeaderTitle)
        backButton = findViewById(R.id.settingsBackButton)
        // On touch devices the back button can still take focus from keys, but not from touch, so
        // a single tap triggers it instead of first giving it focus.
        if (DisplayHelper.isNotTelevision(this)) {
            backButton.isFocusable = true
            backButton.isFocusableInTouchMode = false
        }
        pageContainer = findViewById(R.id.settingsPageContainer)
        profileManager = ProfileRepository(this)
        backupManager = BackupManager(this)
        appearanceSettings = AppearanceSettings(this)
        epgSettings = EpgSettingsStore(this)
        // The EPG sync work is tagged with the worker's class name, so the same name is used to
        // observe its state.
        val workLive = WorkManager.getInstance(this)
            .getWorkInfosByTagLiveData(EpgSyncWorker::class.java.name)
        workLive.observe(this, FunctionObserverAdapter(1, SettingsToggleCallback(this, 3)))
        // SharedPreferences holds change listeners only weakly. This listener stays alive through
        // the epgCancelObserver field, which receives it.
        val epgRefreshPrefsListener = PrefsChangeListener(SettingsHubAction3(this, 9))
        epgSettings.prefs.registerOnSharedPreferenceChangeListener(epgRefreshPrefsListener)
        epgCancelObserver = DispatchAction(epgSettings, 25, epgRefreshPrefsListener)
        playbackSettings = PlaybackSettingsStore(this)
        parentalPrefs = ParentalControl2(this)
        prefsManager = AccountPrefs(this)
        playlistSettings = PlaylistSettingsStore(this)
        // onPageSelected is a field rather than a local for the same reason: a listener with no
        // strong reference can be collected and stop firing.
        getSharedPreferences("iptv_player_prefs", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(onPageSelected)

        // Launched in lifecycleScope, so the work is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            updateVodPreviewState()
        }

        // The section is reset so the default path below always opens "general".
        currentSection = "general"
        backButton.setOnClickListener(ClickDispatcher2(20, this))
        // The back callback is registered only off television. Elsewhere, onBackPressed below
        // routes back presses to goBack.
        if (DisplayHelper.isNotTelevision(this)) {
            onBackPressedDispatcher.addCallback(this, BackPressHandler(11, this))
        }
        getDatabase().playlistDao().observeAll().observe(this, FunctionObserverAdapter(1, SettingsToggleCallback(this, 2)))
        // The receiver listens only for the playlist refresh completion action.
        androidx.core.app.f_2.h(this,
            refreshTask,
            IntentFilter("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE"))
        // When the active parental policy denies settings access, only the profiles page opens and
        // the launch extras are ignored.
        if (!ParentalControl.activePolicy(ParentalControl(this)).canAccessSettings) { showMainSettings("profiles"); return }
        // A missing intent or extra counts as false. The addons extra is checked before the
        // "other" extra, so it wins when both are set.
        val startAddons = intent?.getBooleanExtra("extra_open_addons", false) ?: false
        if (startAddons) { showAddonSettings(null); return }
        val startOther = intent?.getBooleanExtra("extra_open_other", false) ?: false
        if (startOther) { showOtherSettings("other:recording_folder"); return }
        showMainSettings(currentSection)
    }

    /**
     * Only non-TV devices re-apply the tablet layout after a configuration change. The television
     * check matches the one in applyThemeColors.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isTelevision = (getSystemService(UI_MODE_SERVICE) as? UiModeManager)
            ?.let { it.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION } == true
            || packageManager.hasSystemFeature("android.software.leanback")
            || packageManager.hasSystemFeature("android.hardware.type.television")
        if (!isTelevision) {
            applyTabletLayout()
        }
    }

    /**
     * Back presses go through goBack, the same path used by the header back button.
     */
    override fun onBackPressed() = goBack()

}
