/*
 * Keeps every addon playback setting in one private SharedPreferences file and remembers which
 * stream was picked for each title, so that a later stream list can be matched back to that
 * choice. Scalar settings are properties that read on each access with a default and write through
 * a one-key edit; several of them clamp the value both on read and on write. Per-title memory has
 * three stores: a last-link URL with its save time, a JSON profile keyed by content and optionally
 * by series, and a last binge group per series. `rememberStreamSelection` fills all three in one
 * edit, and `findRememberedStream` reads them back through an ordered cascade of matches, from
 * exact URL down to release-token overlap within the same addon. Nothing is cached in fields, so
 * every read sees the latest applied write.
 */
package tv.mitalin.iptv.addon

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Reads and manages addon playback preferences and stream memory from SharedPreferences.
 */
class AddonPlaybackStore(context: Context) {
    /**
     * Single backing store for every property and method here; each setter commits with `apply()`,
     * which updates the in-memory map at once and writes to disk in the background, so a read
     * straight after a write already sees the new value.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // --- Buffer settings ---
    var bufferMinMs: Int
        get() = prefs.getInt(KEY_BUFFER_MIN, 15000)
        set(value) { prefs.edit().putInt(KEY_BUFFER_MIN, value).apply() }

    /**
     * Min, max and playback-start buffers are stored as given, with no clamping and no check that
     * min stays below max.
     */
    var bufferMaxMs: Int
        get() = prefs.getInt(KEY_BUFFER_MAX, 45000)
        set(value) { prefs.edit().putInt(KEY_BUFFER_MAX, value).apply() }

    var bufferForPlaybackMs: Int
        get() = prefs.getInt(KEY_BUFFER_FOR_PLAYBACK, 5000)
        set(value) { prefs.edit().putInt(KEY_BUFFER_FOR_PLAYBACK, value).apply() }

    var bufferForPlaybackAfterRebufferMs: Int
        get() = prefs.getInt(KEY_BUFFER_AFTER_REBUFFER, 3000)
        set(value) { prefs.edit().putInt(KEY_BUFFER_AFTER_REBUFFER, value).apply() }

    /**
     * Read back raw without clamping or falling back to the rewind key, unlike `vodRewindCacheMs`;
     * any value stored from outside could therefore come back above 120000.
     */
    var bufferBackBufferMs: Int
        get() = prefs.getInt(KEY_BUFFER_BACK, 0)
        set(value) {
            // Clamped to 0..120000 ms before storing; for example 150000 becomes 120000.
            val s = value.coerceIn(0, 120000)
            // Writes the same value under both the back-buffer key and the rewind-cache key in one
            // edit, so this property and `vodRewindCacheMs` never disagree after either setter
            // runs.
            prefs.edit().putInt(KEY_BUFFER_BACK, s).putInt(KEY_VOD_REWIND_CACHE_MS, s).apply()
        }

    var bufferEngineEnabled: Boolean
        get() = prefs.getBoolean(KEY_BUFFER_ENGINE, false)
        set(value) { prefs.edit().putBoolean(KEY_BUFFER_ENGINE, value).apply() }

    var bufferBudgetManaged: Boolean
        get() = prefs.getBoolean(KEY_BUFFER_MANAGED, false)
        set(value) { prefs.edit().putBoolean(KEY_BUFFER_MANAGED, value).apply() }

    /**
     * Stored as given with no range check; the only limit is the 50 default returned when the key
     * is absent.
     */
    var bufferTargetSizeMb: Int
        get() = prefs.getInt(KEY_BUFFER_TARGET_MB, 50)
        set(value) { prefs.edit().putInt(KEY_BUFFER_TARGET_MB, value).apply() }

    var allowLargeTargetBuffer: Boolean
        get() = prefs.getBoolean(KEY_ALLOW_LARGE_BUFFER, false)
        set(enabled) { prefs.edit().putBoolean(KEY_ALLOW_LARGE_BUFFER, enabled).apply() }

    // --- Internal player ---
    var internalPlayerEngine: String
        get() = prefs.getString(KEY_INTERNAL_ENGINE, "exoplayer") ?: "exoplayer"
        set(value) { prefs.edit().putString(KEY_INTERNAL_ENGINE, value).apply() }

    var dv7HandlingMode: String
        get() = prefs.getString(KEY_DV7_MODE, "auto") ?: "auto"
        set(value) { prefs.edit().putString(KEY_DV7_MODE, value).apply() }

    var dv5ToDv81Enabled: Boolean
        get() = prefs.getBoolean(KEY_DV5_TO_DV81, false)
        set(enabled) { prefs.edit().putBoolean(KEY_DV5_TO_DV81, enabled).apply() }

    var stripHdr10PlusSei: Boolean
        get() = prefs.getBoolean(KEY_STRIP_HDR10PLUS, false)
        set(enabled) { prefs.edit().putBoolean(KEY_STRIP_HDR10PLUS, enabled).apply() }

    var dv7ToDv81PreserveMappingEnabled: Boolean
        get() = prefs.getBoolean(KEY_DV7_PRESERVE, false)
        set(enabled) { prefs.edit().putBoolean(KEY_DV7_PRESERVE, enabled).apply() }

    /**
     * Uses a literal key rather than a companion constant; `resetAll` still clears it, because
     * clearing wipes the whole file.
     */
    var forceAc3Transcoding: Boolean
        get() = prefs.getBoolean("force_ac3_transcoding", false)
        set(enabled) { prefs.edit().putBoolean("force_ac3_transcoding", enabled).apply() }

    var preferredAudioLanguage: String
        get() = prefs.getString(KEY_AUDIO_LANG, "device") ?: "device"
        set(value) { prefs.edit().putString(KEY_AUDIO_LANG, value).apply() }

    var secondaryPreferredAudioLanguage: String
        get() = prefs.getString(KEY_AUDIO_LANG_SECONDARY, "") ?: ""
        set(value) { prefs.edit().putString(KEY_AUDIO_LANG_SECONDARY, value).apply() }

    var maintainOriginalAudioOnDownmix: Boolean
        get() = prefs.getBoolean(KEY_MAINTAIN_ORIGINAL, true)
        set(enabled) { prefs.edit().putBoolean(KEY_MAINTAIN_ORIGINAL, enabled).apply() }

    /**
     * Clamped on both read and write, so a stored 5 reads back as 2 and a stored -1 as 0; the
     * default is 1.
     */
    var decoderPriority: Int
        get() = prefs.getInt(KEY_DECODER_PRIORITY, 1).coerceIn(0, 2)
        set(value) { prefs.edit().putInt(KEY_DECODER_PRIORITY, value.coerceIn(0, 2)).apply() }

    var useLibass: Boolean
        get() = prefs.getBoolean(KEY_USE_LIBASS, true)
        set(enabled) { prefs.edit().putBoolean(KEY_USE_LIBASS, enabled).apply() }

    var libassRenderType: String
        get() = prefs.getString(KEY_LIBASS_RENDER, "overlay_opengl") ?: "overlay_opengl"
        set(value) { prefs.edit().putString(KEY_LIBASS_RENDER, value).apply() }

    var downmixEnabled: Boolean
        get() = prefs.getBoolean(KEY_DOWNMIX, false)
        set(enabled) { prefs.edit().putBoolean(KEY_DOWNMIX, enabled).apply() }

    /**
     * Channel layout is kept as text, so it is not checked against any fixed set of values here.
     */
    var audioOutputChannels: String
        get() = prefs.getString(KEY_AUDIO_CHANNELS, "7.1") ?: "7.1"
        set(value) { prefs.edit().putString(KEY_AUDIO_CHANNELS, value).apply() }

    var forceOpticalPassthrough: Boolean
        get() = prefs.getBoolean(KEY_FORCE_OPTICAL, false)
        set(enabled) { prefs.edit().putBoolean(KEY_FORCE_OPTICAL, enabled).apply() }

    var tunnelingEnabled: Boolean
        get() = prefs.getBoolean(KEY_TUNNELING, false)
        set(enabled) { prefs.edit().putBoolean(KEY_TUNNELING, enabled).apply() }

    var frameRateMatchingMode: String
        get() = prefs.getString(KEY_FRAME_RATE_MODE, "off") ?: "off"
        set(value) { prefs.edit().putString(KEY_FRAME_RATE_MODE, value).apply() }

    var resolutionMatchingEnabled: Boolean
        get() = prefs.getBoolean(KEY_RESOLUTION_MATCHING, false)
        set(enabled) { prefs.edit().putBoolean(KEY_RESOLUTION_MATCHING, enabled).apply() }

    var showPlayerLoadingStatus: Boolean
        get() = prefs.getBoolean(KEY_SHOW_LOADING_STATUS, true)
        set(enabled) { prefs.edit().putBoolean(KEY_SHOW_LOADING_STATUS, enabled).apply() }

    var showDiagnosticsOverlay: Boolean
        get() = prefs.getBoolean(KEY_DIAGNOSTICS_OVERLAY, false)
        set(enabled) { prefs.edit().putBoolean(KEY_DIAGNOSTICS_OVERLAY, enabled).apply() }

    // --- External player ---
    var playerPreference: String
        get() = prefs.getString(KEY_PLAYER_PREFERENCE, "internal") ?: "internal"
        set(value) { prefs.edit().putString(KEY_PLAYER_PREFERENCE, value).apply() }

    var externalPlayerForwardSubtitles: Boolean
        get() = prefs.getBoolean(KEY_EXT_FWD_SUBS, false)
        set(enabled) { prefs.edit().putBoolean(KEY_EXT_FWD_SUBS, enabled).apply() }

    var externalPlayerSendSkipSegments: Boolean
        get() = prefs.getBoolean(KEY_EXT_SEND_SKIP, false)
        set(enabled) { prefs.edit().putBoolean(KEY_EXT_SEND_SKIP, enabled).apply() }

    // --- Subtitle ---
    var subtitlePreferredLanguage: String
        get() = prefs.getString(KEY_SUB_LANG, "en") ?: "en"
        set(value) { prefs.edit().putString(KEY_SUB_LANG, value).apply() }

    var subtitleSecondaryLanguage: String
        get() = prefs.getString(KEY_SUB_LANG_SECONDARY, "") ?: ""
        set(value) { prefs.edit().putString(KEY_SUB_LANG_SECONDARY, value).apply() }

    var subtitleBold: Boolean
        get() = prefs.getBoolean(KEY_SUB_BOLD, false)
        set(enabled) { prefs.edit().putBoolean(KEY_SUB_BOLD, enabled).apply() }

    /**
     * Default 120, kept within 50..200 on read and write; setting 300 stores 200.
     */
    var subtitleSize: Int
        get() = prefs.getInt(KEY_SUB_SIZE, 120).coerceIn(50, 200)
        set(value) { prefs.edit().putInt(KEY_SUB_SIZE, value.coerceIn(50, 200)).apply() }

    /**
     * Offset may be negative; kept within -60..60, so -90 is stored as -60.
     */
    var subtitleVerticalOffset: Int
        get() = prefs.getInt(KEY_SUB_VERT_OFFSET, 5).coerceIn(-60, 60)
        set(value) { prefs.edit().putInt(KEY_SUB_VERT_OFFSET, value.coerceIn(-60, 60)).apply() }

    var stripSdh: Boolean
        get() = prefs.getBoolean(KEY_STRIP_SDH, true)
        set(value) { prefs.edit().putBoolean(KEY_STRIP_SDH, value).apply() }

    var useForcedSubtitles: Boolean
        get() = prefs.getBoolean(KEY_FORCED_SUBS, true)
        set(value) { prefs.edit().putBoolean(KEY_FORCED_SUBS, value).apply() }

    /**
     * Literal key like the other unnamed ones, and also removed by `resetAll`.
     */
    var useEmbeddedSubtitleStyles: Boolean
        get() = prefs.getBoolean("embedded_subtitle_styles", true)
        set(value) { prefs.edit().putBoolean("embedded_subtitle_styles", value).apply() }

    /**
     * `0xFFFFFFFF` is larger than `Int.MAX_VALUE`, so Kotlin types the literal as Long; `toInt()`
     * keeps the same 32 bits, giving -1 as the stored Int.
     */
    var subtitleTextColor: Int
        get() = prefs.getInt(KEY_SUB_TEXT_COLOR, 0xFFFFFFFF.toInt())
        set(value) { prefs.edit().putInt(KEY_SUB_TEXT_COLOR, value).apply() }

    /**
     * `0x00000000` fits in an Int directly, so no conversion is needed; the stored default is 0.
     */
    var subtitleBackgroundColor: Int
        get() = prefs.getInt(KEY_SUB_BG_COLOR, 0x00000000)
        set(value) { prefs.edit().putInt(KEY_SUB_BG_COLOR, value).apply() }

    var subtitleOutlineEnabled: Boolean
        get() = prefs.getBoolean(KEY_SUB_OUTLINE, true)
        set(value) { prefs.edit().putBoolean(KEY_SUB_OUTLINE, value).apply() }

    /**
     * Same Long-to-Int bit conversion as the text colour; `0xFF000000.toInt()` stores a negative
     * Int.
     */
    var subtitleOutlineColor: Int
        get() = prefs.getInt(KEY_SUB_OUTLINE_COLOR, 0xFF000000.toInt())
        set(value) { prefs.edit().putInt(KEY_SUB_OUTLINE_COLOR, value).apply() }

    var subtitleOrganizationMode: String
        get() = prefs.getString(KEY_SUB_ORG, "none") ?: "none"
        set(value) { prefs.edit().putString(KEY_SUB_ORG, value).apply() }

    var showOnlyPreferredLanguages: Boolean
        get() = prefs.getBoolean(KEY_SHOW_ONLY_PREFERRED, false)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_ONLY_PREFERRED, value).apply() }

    // --- Playback UI ---
    var pauseOverlayEnabled: Boolean
        get() = prefs.getBoolean(KEY_PAUSE_OVERLAY, true)
        set(enabled) { prefs.edit().putBoolean(KEY_PAUSE_OVERLAY, enabled).apply() }

    var loadingOverlayEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOADING_OVERLAY, true)
        set(enabled) { prefs.edit().putBoolean(KEY_LOADING_OVERLAY, enabled).apply() }

    var osdClockEnabled: Boolean
        get() = prefs.getBoolean(KEY_OSD_CLOCK, true)
        set(enabled) { prefs.edit().putBoolean(KEY_OSD_CLOCK, enabled).apply() }

    var parentalGuideEnabled: Boolean
        get() = prefs.getBoolean(KEY_PARENTAL_GUIDE, true)
        set(enabled) { prefs.edit().putBoolean(KEY_PARENTAL_GUIDE, enabled).apply() }

    var stillWatchingEnabled: Boolean
        get() = prefs.getBoolean(KEY_STILL_WATCHING, false)
        set(enabled) { prefs.edit().putBoolean(KEY_STILL_WATCHING, enabled).apply() }

    /**
     * Default 3 episodes, kept within 2..6 on read and write.
     */
    var stillWatchingEpisodeThreshold: Int
        get() = prefs.getInt(KEY_STILL_WATCHING_THRESHOLD, 3).coerceIn(2, 6)
        set(value) { prefs.edit().putInt(KEY_STILL_WATCHING_THRESHOLD, value.coerceIn(2, 6)).apply() }

    var postPlayRecommendationsEnabled: Boolean
        get() = prefs.getBoolean(KEY_POST_PLAY_RECS, true)
        set(enabled) { prefs.edit().putBoolean(KEY_POST_PLAY_RECS, enabled).apply() }

    /**
     * Percent of runtime, default 96, kept within 80..100, so 70 stores 80.
     */
    var postPlayMovieThresholdPercent: Int
        get() = prefs.getInt(KEY_POST_PLAY_MOVIE_PCT, 96).coerceIn(80, 100)
        set(value) { prefs.edit().putInt(KEY_POST_PLAY_MOVIE_PCT, value.coerceIn(80, 100)).apply() }

    var parallelNetworkEnabled: Boolean
        get() = prefs.getBoolean(KEY_PARALLEL_NET, false)
        set(enabled) { prefs.edit().putBoolean(KEY_PARALLEL_NET, enabled).apply() }

    /**
     * Default 16384 KB, kept within 256..131072 KB on read and write.
     */
    var parallelChunkSizeKb: Int
        get() = prefs.getInt(KEY_PARALLEL_CHUNK, 16384).coerceIn(256, 131072)
        set(value) { prefs.edit().putInt(KEY_PARALLEL_CHUNK, value.coerceIn(256, 131072)).apply() }

    /**
     * Kept within 2..4, so a request for 1 connection stores 2 and one for 8 stores 4.
     */
    var parallelConnectionCount: Int
        get() = prefs.getInt(KEY_PARALLEL_COUNT, 2).coerceIn(2, 4)
        set(value) { prefs.edit().putInt(KEY_PARALLEL_COUNT, value.coerceIn(2, 4)).apply() }

    var enableHttp2: Boolean
        get() = prefs.getBoolean(KEY_ENABLE_HTTP2, false)
        set(enabled) { prefs.edit().putBoolean(KEY_ENABLE_HTTP2, enabled).apply() }

    /**
     * The four properties from here use literal keys, which are cleared by `resetAll` just like
     * the named ones.
     */
    var transparentLetterbox: Boolean
        get() = prefs.getBoolean("transparent_letterbox", false)
        set(enabled) { prefs.edit().putBoolean("transparent_letterbox", enabled).apply() }

    var vodCacheEnabled: Boolean
        get() = prefs.getBoolean("vod_cache_enabled", false)
        set(enabled) { prefs.edit().putBoolean("vod_cache_enabled", enabled).apply() }

    var vodCacheSizeMode: String
        get() = prefs.getString("vod_cache_size_mode", "auto") ?: "auto"
        set(value) { prefs.edit().putString("vod_cache_size_mode", value).apply() }

    /**
     * Megabytes kept within 100..65536, default 500; how it interacts with `vodCacheSizeMode` is
     * not decided here.
     */
    var vodCacheSizeMb: Int
        get() = prefs.getInt("vod_cache_size_mb", 500).coerceIn(100, 65536)
        set(value) { prefs.edit().putInt("vod_cache_size_mb", value.coerceIn(100, 65536)).apply() }

    /**
     * Default 90 s, kept within 10 s..300 s, on read as well as write.
     */
    var vodLookaheadBufferMs: Int
        get() = prefs.getInt(KEY_VOD_LOOKAHEAD_MS, 90_000).coerceIn(10_000, 300_000)
        set(value) {
            prefs.edit().putInt(KEY_VOD_LOOKAHEAD_MS, value.coerceIn(10_000, 300_000)).apply()
        }

    /**
     * Seconds view over the millisecond value; integer division drops the remainder, so 90500 ms
     * reads as 90, and setting 400 s stores 300000 ms.
     */
    var vodLookaheadSeconds: Int
        get() = (vodLookaheadBufferMs / 1000).coerceIn(10, 300)
        set(value) { vodLookaheadBufferMs = value.coerceIn(10, 300) * 1000 }

    var vodRewindCacheMs: Int
        get() {
            // When the rewind key has never been written, the back-buffer value is used instead,
            // so a store holding only `KEY_BUFFER_BACK` still yields a rewind size.
            val v = if (prefs.contains(KEY_VOD_REWIND_CACHE_MS)) {
                prefs.getInt(KEY_VOD_REWIND_CACHE_MS, 0)
            } else {
                prefs.getInt(KEY_BUFFER_BACK, 0)
            }
            // Clamped to 0..120000 ms whichever key supplied the value.
            return v.coerceIn(0, 120000)
        }
        set(value) {
            val s = value.coerceIn(0, 120000)
            // Mirrors the back-buffer setter: both keys get the same clamped value in one edit.
            prefs.edit().putInt(KEY_VOD_REWIND_CACHE_MS, s).putInt(KEY_BUFFER_BACK, s).apply()
        }


    /**
     * Whole seconds from the millisecond value, 0..120; 45900 ms reads as 45, and setting 150 s
     * stores 120000 ms.
     */
    var vodRewindCacheSeconds: Int
        get() = (vodRewindCacheMs / 1000).coerceIn(0, 120)
        set(value) { vodRewindCacheMs = value.coerceIn(0, 120) * 1000 }

    var nativeMemoryModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_PERF_MODE, false)
        set(enabled) { prefs.edit().putBoolean(KEY_PERF_MODE, enabled).apply() }

    var skipSilence: Boolean
        get() = prefs.getBoolean(KEY_SKIP_SILENCE, false)
        set(enabled) { prefs.edit().putBoolean(KEY_SKIP_SILENCE, enabled).apply() }

    /**
     * Only a stored flag; the per-route delay methods below read and write whatever they are given
     * without consulting it.
     */
    var rememberAudioDelayPerDevice: Boolean
        get() = prefs.getBoolean(KEY_REMEMBER_AUDIO_DELAY, true)
        set(enabled) { prefs.edit().putBoolean(KEY_REMEMBER_AUDIO_DELAY, enabled).apply() }

    /**
     * Stored under a different key from `parallelNetworkEnabled`, so the two flags change
     * independently.
     */
    var useParallelConnections: Boolean
        get() = prefs.getBoolean(KEY_USE_PARALLEL, false)
        set(enabled) { prefs.edit().putBoolean(KEY_USE_PARALLEL, enabled).apply() }

    // --- Addon playback ---
    /** Audio delay stored per output route key; a delay of 0 removes the entry. */
    fun getAudioDelayForRoute(routeKey: String): Int =
        prefs.getInt("${KEY_DELAY_PREFIX}$routeKey", 0)

    /**
     * Each route gets its own key made of `KEY_DELAY_PREFIX` and the route key; negative delays
     * are stored as given.
     */
    fun setAudioDelayForRoute(routeKey: String, delayMs: Int) {
        val editor = prefs.edit()
        val key = "${KEY_DELAY_PREFIX}$routeKey"
        // Removing instead of storing 0 leaves reads unchanged, since the getter's default is 0,
        // and keeps unused routes out of the file.
        if (delayMs == 0) editor.remove(key) else editor.putInt(key, delayMs)
        editor.apply()
    }

    var nextEpisodeThresholdMode: String
        get() = prefs.getString(KEY_THRESHOLD_MODE, "percentage") ?: "percentage"
        set(value) { prefs.edit().putString(KEY_THRESHOLD_MODE, value).apply() }

    /**
     * Minutes before the end, kept within 0..7, default 2.
     */
    var nextEpisodeThresholdMinutesBeforeEnd: Int
        get() = prefs.getInt(KEY_THRESHOLD_MIN, 2).coerceIn(0, 7)
        set(value) { prefs.edit().putInt(KEY_THRESHOLD_MIN, value.coerceIn(0, 7)).apply() }

    /**
     * Percent watched, kept within 50..100, default 99.
     */
    var nextEpisodeThresholdPercent: Int
        get() = prefs.getInt(KEY_THRESHOLD_PCT, 99).coerceIn(50, 100)
        set(value) { prefs.edit().putInt(KEY_THRESHOLD_PCT, value.coerceIn(50, 100)).apply() }

    var streamAutoPlayNextEpisodeFallbackEnabled: Boolean
        get() = prefs.getBoolean(KEY_NEXT_EPISODE_FALLBACK, true)
        set(enabled) { prefs.edit().putBoolean(KEY_NEXT_EPISODE_FALLBACK, enabled).apply() }

    var streamAutoPlayPreferBingeGroup: Boolean
        get() = prefs.getBoolean(KEY_PREFER_BINGE, true)
        set(enabled) { prefs.edit().putBoolean(KEY_PREFER_BINGE, enabled).apply() }

    var autoSkipIntro: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SKIP_INTRO, false)
        set(enabled) { prefs.edit().putBoolean(KEY_AUTO_SKIP_INTRO, enabled).apply() }

    var autoSkipRecap: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SKIP_RECAP, false)
        set(enabled) { prefs.edit().putBoolean(KEY_AUTO_SKIP_RECAP, enabled).apply() }

    var autoSkipOutro: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SKIP_OUTRO, false)
        set(enabled) { prefs.edit().putBoolean(KEY_AUTO_SKIP_OUTRO, enabled).apply() }

    var autoSkipMovieCredits: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SKIP_CREDITS, false)
        set(enabled) { prefs.edit().putBoolean(KEY_AUTO_SKIP_CREDITS, enabled).apply() }

    var skipIntroEnabled: Boolean
        get() = prefs.getBoolean(KEY_SKIP_INTRO, true)
        set(enabled) { prefs.edit().putBoolean(KEY_SKIP_INTRO, enabled).apply() }

    var autoSwitchInternalPlayerOnError: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SWITCH, false)
        set(enabled) { prefs.edit().putBoolean(KEY_AUTO_SWITCH, enabled).apply() }

    var torrentProfile: String
        get() = prefs.getString(KEY_TORRENT_PROFILE, "balanced") ?: "balanced"
        set(value) { prefs.edit().putString(KEY_TORRENT_PROFILE, value).apply() }

    /**
     * Kept as text, not a number, so it is not range-checked here.
     */
    var torrentCacheSize: String
        get() = prefs.getString(KEY_TORRENT_CACHE_SIZE, "2") ?: "2"
        set(value) { prefs.edit().putString(KEY_TORRENT_CACHE_SIZE, value).apply() }

    var p2pEnabled: Boolean
        get() = prefs.getBoolean(KEY_P2P_ENABLED, false)
        set(enabled) { prefs.edit().putBoolean(KEY_P2P_ENABLED, enabled).apply() }

    var p2pHideStats: Boolean
        get() = prefs.getBoolean(KEY_P2P_HIDE_STATS, false)
        set(enabled) { prefs.edit().putBoolean(KEY_P2P_HIDE_STATS, enabled).apply() }

    var streamAutoPlayMode: String
        get() = prefs.getString(KEY_AUTO_PLAY_MODE, "manual") ?: "manual"
        set(value) { prefs.edit().putString(KEY_AUTO_PLAY_MODE, value).apply() }

    var streamAutoPlaySource: String
        get() = prefs.getString(KEY_AUTO_PLAY_SOURCE, "all") ?: "all"
        set(value) { prefs.edit().putString(KEY_AUTO_PLAY_SOURCE, value).apply() }

    /**
     * Stored as raw text; it is neither compiled nor validated here, so a malformed pattern is
     * saved unchanged.
     */
    var streamAutoPlayRegex: String
        get() = prefs.getString(KEY_AUTO_PLAY_REGEX, "") ?: ""
        set(value) { prefs.edit().putString(KEY_AUTO_PLAY_REGEX, value).apply() }

    /**
     * Not clamped; zero or negative values are stored as given.
     */
    var streamAutoPlayTimeoutSeconds: Int
        get() = prefs.getInt(KEY_AUTO_PLAY_TIMEOUT, 10)
        set(timeout) { prefs.edit().putInt(KEY_AUTO_PLAY_TIMEOUT, timeout).apply() }

    var streamAutoPlayNextEpisodeEnabled: Boolean
        get() = prefs.getBoolean(KEY_NEXT_EPISODE, true)
        set(enabled) { prefs.edit().putBoolean(KEY_NEXT_EPISODE, enabled).apply() }

    var streamReuseLastLinkEnabled: Boolean
        get() = prefs.getBoolean(KEY_REUSE_LAST_LINK, true)
        set(enabled) { prefs.edit().putBoolean(KEY_REUSE_LAST_LINK, enabled).apply() }

    /**
     * Hours a saved last link stays usable, 1..168; 168 h is 7 days, or 604800000 ms in
     * `findRememberedStream`.
     */
    var streamReuseLastLinkCacheHours: Int
        get() = prefs.getInt(KEY_REUSE_CACHE_HOURS, 168).coerceIn(1, 168)
        set(hours) { prefs.edit().putInt(KEY_REUSE_CACHE_HOURS, hours.coerceIn(1, 168)).apply() }

    var streamPrefetchEnabled: Boolean
        get() = prefs.getBoolean(KEY_PREFETCH, false)
        set(enabled) { prefs.edit().putBoolean(KEY_PREFETCH, enabled).apply() }

    // --- Binge group ---
    fun getLastBingeGroup(seriesId: String): String? {
        // Blank stored values are reported as null, so callers only ever see a usable group or
        // nothing.
        val v = prefs.getString(KEY_BINGE_PREFIX + seriesId, null)
        return if (v.isNullOrBlank()) null else v
    }

    fun setLastBingeGroup(seriesId: String, bingeGroup: String?) {
        val editor = prefs.edit()
        val key = KEY_BINGE_PREFIX + seriesId
        // A null or blank group removes the key rather than storing an empty string;
        // `rememberStreamSelection` also writes this same key.
        if (bingeGroup.isNullOrBlank()) editor.remove(key) else editor.putString(key, bingeGroup)
        editor.apply()
    }

    // --- Last link persistence ---
    fun setLastLink(contentId: String, url: String) {
        // URL and save time go in one edit so they are applied together; the time is what
        // `findRememberedStream` checks against the reuse window.
        prefs.edit()
            .putString(KEY_LAST_LINK_PREFIX + contentId, url)
            .putLong(KEY_LAST_LINK_TIME_PREFIX + contentId, System.currentTimeMillis())
            .apply()
    }

    fun getLastLink(contentId: String): Pair<String, Long>? {
        // No URL means no result, even if a time entry exists.
        val link = prefs.getString(KEY_LAST_LINK_PREFIX + contentId, null) ?: return null
        // A missing time reads as 0, which makes the link look ancient, so it fails the
        // reuse-window check in `findRememberedStream`.
        val time = prefs.getLong(KEY_LAST_LINK_TIME_PREFIX + contentId, 0)
        return link to time
    }

    fun removeLastLink(contentId: String) {
        // Removes both halves together, so no orphaned time entry is left behind.
        prefs.edit()
            .remove(KEY_LAST_LINK_PREFIX + contentId)
            .remove(KEY_LAST_LINK_TIME_PREFIX + contentId)
            .apply()
    }

    fun resetAll() {
        // Clears every key in this file: settings, last links, stream profiles, binge groups and
        // per-route audio delays alike.
        prefs.edit().clear().apply()
    }

    // --- Stream selection memory ---
    data class RememberedStreamProfile(
        val url: String?,
        val addonName: String?,
        val addonUrl: String?,
        val bingeGroup: String?,
        val filename: String?,
        val headline: String?,
        val resolutionRank: Int,
        val updatedAtMs: Long,
    )

    /**
     * Records the chosen stream for a title in one edit: the last link, when the stream has a URL,
     * a JSON profile keyed by content, and, when a series key is given, a series profile and that
     * series' binge group.
     */
    fun rememberStreamSelection(contentKey: String, bingeGroupKey: String?, stream: AddonStream) {
        val now = System.currentTimeMillis()
        /**
         * A blank URL counts as no URL, so the last-link entry for this content is left as it was
         * rather than overwritten.
         */
        val directUrl = stream.url?.takeIf { it.isNotBlank() }
        val editor = prefs.edit()
        if (directUrl != null) {
            editor.putString(KEY_LAST_LINK_PREFIX + contentKey, directUrl)
            editor.putLong(KEY_LAST_LINK_TIME_PREFIX + contentKey, now)
        }

        /**
         * Missing text fields are written as empty strings; the reader turns blank values back
         * into null, so empty and absent mean the same thing.
         */
        val profile = JSONObject().apply {
            put("url", directUrl ?: "")
            put("addonName", stream.addonName.orEmpty())
            put("addonUrl", stream.addonUrl.orEmpty())
            put("bingeGroup", stream.behaviorHints?.bingeGroup.orEmpty())
            put("filename", stream.behaviorHints?.filename.orEmpty())
            put("headline", stream.headline)
            put("resolutionRank", stream.resolutionRank)
            put("updatedAtMs", now)
        }
        /**
         * The same JSON text is stored under the content key and, when present, under the series
         * key, so both lookups return identical profiles.
         */
        val json = profile.toString()
        editor.putString(KEY_STREAM_PROFILE_PREFIX + contentKey, json)
        /**
         * A blank series key counts as none, which skips both the series profile and the
         * binge-group write.
         */
        val seriesId = bingeGroupKey?.takeUnless { it.isBlank() }
        if (seriesId != null) {
            editor.putString(KEY_STREAM_PROFILE_SERIES_PREFIX + seriesId, json)
            // The binge group is only written when the stream has a non-blank one; otherwise any
            // earlier group for the series is kept.
            stream.behaviorHints?.bingeGroup?.takeIf { it.isNotBlank() }?.let {
                editor.putString(KEY_BINGE_PREFIX + seriesId, it)
            }
        }
        editor.apply()
    }

    fun getRememberedStreamProfile(contentKey: String, bingeGroupKey: String? = null): RememberedStreamProfile? {
        // Looks up the per-content profile first and uses the series profile only when that is
        // missing; with neither stored, the result is null.
        val stored = prefs.getString(KEY_STREAM_PROFILE_PREFIX + contentKey, null)
            ?: bingeGroupKey?.takeUnless { it.isBlank() }?.let {
                prefs.getString(KEY_STREAM_PROFILE_SERIES_PREFIX + it, null)
            }
            ?: return null
        // Any JSON parse failure is turned into null instead of an exception.
        return runCatching {
            val obj = JSONObject(stored)
            // `optString` gives an empty string for a missing field, and `takeIf` turns that into
            // null; a missing rank or time reads as 0.
            RememberedStreamProfile(
                url = obj.optString("url").takeIf { it.isNotBlank() },
                addonName = obj.optString("addonName").takeIf { it.isNotBlank() },
                addonUrl = obj.optString("addonUrl").takeIf { it.isNotBlank() },
                bingeGroup = obj.optString("bingeGroup").takeIf { it.isNotBlank() },
                filename = obj.optString("filename").takeIf { it.isNotBlank() },
                headline = obj.optString("headline").takeIf { it.isNotBlank() },
                resolutionRank = obj.optInt("resolutionRank", 0),
                updatedAtMs = obj.optLong("updatedAtMs", 0L),
            )
        }.getOrNull()
    }

    /**
     * Picks the stream from `playable` that best matches what was used before, trying each source
     * in a fixed order and returning the first hit: the URL just played, an unexpired last link, a
     * stored profile, then the series' last binge group.
     */
    fun findRememberedStream(
        playable: List<AddonStream>,
        contentKey: String,
        bingeGroupKey: String?,
        lastPlayedStreamUrl: String? = null,
        allowLastLink: Boolean = true,
        allowRegexOnly: Boolean = streamReuseLastLinkEnabled,
    ): AddonStream? {
        // With nothing to choose from, no lookups are made.
        if (playable.isEmpty()) return null

        // The URL just played takes priority over every stored record.
        lastPlayedStreamUrl?.takeUnless { it.isBlank() }?.let { lastUrl ->
            matchByUrl(playable, lastUrl)?.let { return it }
        }

        if (streamReuseLastLinkEnabled) {
            getLastLink(contentKey)
                ?.takeIf { (_, ts) ->
                    val cacheMs = streamReuseLastLinkCacheHours.toLong() * 60L * 60L * 1000L
                    // Expiry check; with the 168-hour default a link saved 170 hours ago is
                    // skipped, while one saved 100 hours ago is tried.
                    System.currentTimeMillis() - ts <= cacheMs
                }
                ?.first
                ?.takeIf { it.isNotBlank() }
                ?.let { cachedUrl ->
                    matchByUrl(playable, cachedUrl)?.let { return it }
                }
        }

        // `allowRegexOnly` defaults to the last-link reuse setting, so turning reuse off also
        // turns off profile matching unless the caller passes true.
        val exactProfile = if (allowRegexOnly) getRememberedStreamProfile(contentKey) else null
        // Passing "__none__" as the content key makes the per-content lookup miss in normal use,
        // so this reads the series profile only; it also needs `allowLastLink`.
        val groupProfile = if (allowLastLink && allowRegexOnly &&
            !bingeGroupKey.isNullOrBlank()) getRememberedStreamProfile("__none__", bingeGroupKey) else null
        // A per-content profile wins over the series profile when both exist.
        val profile = exactProfile ?: groupProfile

        if (profile != null) {
            // Matches the profile URL exactly first, or else by its last path segment through
            // `matchByUrl`.
            profile.url?.let { url ->
                matchByUrl(playable, url)?.let { return it }
            }

            if (!profile.bingeGroup.isNullOrBlank()) {
                // Takes the first stream in list order with the same binge group; comparison is
                // exact and case-sensitive.
                playable.firstOrNull { it.behaviorHints?.bingeGroup == profile.bingeGroup }
                    ?.let { return it }
            }

            // Filename and headline matches only apply to a profile stored for this exact content.
            if (exactProfile != null && !exactProfile.filename.isNullOrBlank()) {
                // Filenames are compared ignoring case, and the first match in list order wins.
                playable.firstOrNull {
                    (it.behaviorHints?.filename?.equals(exactProfile.filename, ignoreCase = true) == true)
                }?.let { return it }
            }

            if (exactProfile != null && !exactProfile.headline.isNullOrBlank()) {
                // Headline match also needs the same addon name when the profile has one; with no
                // stored addon name, any addon is accepted.
                playable.firstOrNull { candidate ->
                    candidate.headline.equals(exactProfile.headline, ignoreCase = true) &&
                        (exactProfile.addonName == null || candidate.addonName.equals(exactProfile.addonName, ignoreCase = true))
                }?.let { return it }
            }

            // A profile with no addon name skips the whole same-addon fallback below.
            val sameAddon = if (profile.addonName.isNullOrBlank()) emptyList()
            else playable.filter { it.addonName.equals(profile.addonName, ignoreCase = true) }

            // Once at least one stream comes from the remembered addon, this block always returns,
            // so the binge-group fallback further down is never reached.
            if (sameAddon.isNotEmpty()) {
                // Tokens come from the stored filename, else the headline; with both absent the
                // set is empty.
                val targetTokens = extractReleaseTokens((profile.filename ?: profile.headline).orEmpty())
                // A rank of 0 means no rank was stored, so no resolution filter is applied.
                val rankedBySameRes = if (profile.resolutionRank > 0) {
                    sameAddon.filter { it.resolutionRank == profile.resolutionRank }
                } else sameAddon

                // If no stream shares the stored resolution, the whole same-addon list is used
                // instead.
                val pool = if (rankedBySameRes.isNotEmpty()) rankedBySameRes else sameAddon
                if (targetTokens.isNotEmpty()) {
                    // The highest token overlap wins; `maxByOrNull` keeps the first of equal
                    // scores, so with zero overlap everywhere the first stream in the pool is
                    // chosen.
                    pool.maxByOrNull { candidate ->
                        overlap(candidate, targetTokens)
                    }?.let { return it }
                }
                return pool.first()
            }
        }

        // Last resort: the series' remembered binge group, used only when the preference to favour
        // binge groups is on.
        if (!bingeGroupKey.isNullOrBlank() && streamAutoPlayPreferBingeGroup) {
            val cached = getLastBingeGroup(bingeGroupKey)
            if (!cached.isNullOrBlank()) {
                playable.firstOrNull { it.behaviorHints?.bingeGroup == cached }
                    ?.let { return it }
            }
        }

        return null
    }

    private fun matchByUrl(playable: List<AddonStream>, targetUrl: String): AddonStream? {
        // An exact string match is tried first.
        playable.firstOrNull { it.url == targetUrl }?.let { return it }
        val target = stripUrl(targetUrl)
        // Tails under 6 characters, such as "a.mp4" or the empty tail of a URL ending in "/", are
        // rejected as too short to match on.
        if (target.length < 6) return null
        return playable.firstOrNull { candidate ->
            val u = candidate.url ?: return@firstOrNull false
            // Candidates without a URL never match.
            stripUrl(u) == target
        }
    }

    /**
     * The query is cut first and then the fragment, and only what follows the last "/" is kept.
     */
    private fun stripUrl(url: String): String =
        url.substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('/')

    // --- Binge group reuse policy ---
    var streamAutoPlayReuseBingeGroup: Boolean
        get() = prefs.getBoolean(KEY_REUSE_BINGE, false)
        set(enabled) { prefs.edit().putBoolean(KEY_REUSE_BINGE, enabled).apply() }

    /**
     * Builds a set of comparable words from a filename or headline;
     * "Show.S01E02.1080p.WEB-DL.x265.mkv" becomes {show, 1080p, web, x265}, since "dl" is too
     * short and "mkv" is a stop token.
     */
    private fun extractReleaseTokens(value: String): Set<String> {
        if (value.isBlank()) return emptySet()
        val lower = value.lowercase()
        // Episode markers such as "s01e02" are blanked out, so filenames of different episodes
        // from the same release still overlap.
        val withoutEpisodeMarkers = lower.replace(Regex("s\\d{1,2}e\\d{1,3}"), " ")
        return withoutEpisodeMarkers.split(Regex("[^a-z0-9]+"))
            .asSequence()
            .filter { it.length >= 3 }
            .filter { it !in COMMON_STOP_TOKENS }
            .toSet()
    }

    /**
     * Scores a candidate by how many tokens it shares with the target, using its filename or else
     * its headline; a candidate with neither scores 0.
     */
    private fun overlap(candidate: AddonStream, targetTokens: Set<String>): Int {
        val candidateText = candidate.behaviorHints?.filename ?: candidate.headline ?: ""
        val candidateTokens = extractReleaseTokens(candidateText)
        return targetTokens.intersect(candidateTokens).size
    }

    companion object {
        /**
         * Renaming the file or any key below would leave existing saved values unread, since
         * lookups go only by these exact strings.
         */
        private const val PREFS_NAME = "addon_playback_prefs"

        // Buffer
        private const val KEY_BUFFER_MIN = "buffer_min_ms"
        private const val KEY_BUFFER_MAX = "buffer_max_ms"
        private const val KEY_BUFFER_FOR_PLAYBACK = "buffer_for_playback_ms"
        private const val KEY_BUFFER_AFTER_REBUFFER = "buffer_after_rebuffer_ms"
        /**
         * Both this key and the rewind key are written together by each of the two setters that
         * use them.
         */
        private const val KEY_BUFFER_BACK = "buffer_back_ms"
        private const val KEY_VOD_REWIND_CACHE_MS = "vod_rewind_cache_ms"
        private const val KEY_BUFFER_ENGINE = "buffer_engine_enabled"
        private const val KEY_BUFFER_MANAGED = "buffer_managed"
        private const val KEY_BUFFER_TARGET_MB = "buffer_target_mb"

        // Internal Player
        private const val KEY_INTERNAL_ENGINE = "internal_engine"
        private const val KEY_DV7_MODE = "dv7_handling_mode"
        private const val KEY_DV5_TO_DV81 = "dv5_to_dv81"
        private const val KEY_STRIP_HDR10PLUS = "strip_hdr10plus"
        private const val KEY_DV7_PRESERVE = "dv7_preserve_mapping"
        private const val KEY_AUDIO_LANG = "preferred_audio_language"
        private const val KEY_AUDIO_LANG_SECONDARY = "secondary_audio_language"
        private const val KEY_MAINTAIN_ORIGINAL = "maintain_original_on_downmix"
        private const val KEY_DECODER_PRIORITY = "decoder_priority"
        private const val KEY_USE_LIBASS = "use_libass"
        private const val KEY_LIBASS_RENDER = "libass_render_type"
        private const val KEY_DOWNMIX = "downmix_enabled"
        private const val KEY_AUDIO_CHANNELS = "audio_output_channels"
        private const val KEY_FORCE_OPTICAL = "force_optical_passthrough"
        private const val KEY_TUNNELING = "tunneling_enabled"
        private const val KEY_FRAME_RATE_MODE = "frame_rate_matching_mode"
        private const val KEY_RESOLUTION_MATCHING = "resolution_matching_enabled"
        private const val KEY_SHOW_LOADING_STATUS = "show_loading_status"
        private const val KEY_DIAGNOSTICS_OVERLAY = "diagnostics_overlay"
        private const val KEY_EXT_FWD_SUBS = "external_forward_subs"

        // Subtitle
        private const val KEY_SUB_LANG = "subtitle_preferred_language"
        private const val KEY_SUB_LANG_SECONDARY = "subtitle_secondary_language"
        private const val KEY_SUB_BOLD = "subtitle_bold"
        private const val KEY_SUB_SIZE = "subtitle_size"
        private const val KEY_SUB_VERT_OFFSET = "subtitle_vertical_offset"
        private const val KEY_STRIP_SDH = "strip_sdh"
        private const val KEY_FORCED_SUBS = "use_forced_subtitles"
        private const val KEY_SUB_TEXT_COLOR = "subtitle_text_color"
        private const val KEY_SUB_BG_COLOR = "subtitle_background_color"
        private const val KEY_SUB_OUTLINE = "subtitle_outline_enabled"
        private const val KEY_SUB_OUTLINE_COLOR = "subtitle_outline_color"
        private const val KEY_SUB_ORG = "subtitle_organization_mode"

        // Playback UI
        private const val KEY_PAUSE_OVERLAY = "pause_overlay"
        private const val KEY_LOADING_OVERLAY = "loading_overlay"
        private const val KEY_OSD_CLOCK = "osd_clock"
        private const val KEY_PARENTAL_GUIDE = "parental_guide"
        private const val KEY_STILL_WATCHING = "still_watching_enabled"
        private const val KEY_STILL_WATCHING_THRESHOLD = "still_watching_threshold"
        private const val KEY_POST_PLAY_RECS = "post_play_recommendations"
        private const val KEY_POST_PLAY_MOVIE_PCT = "post_play_movie_threshold_pct"
        private const val KEY_PARALLEL_NET = "parallel_network_enabled"
        private const val KEY_PARALLEL_CHUNK = "parallel_chunk_size_kb"
        private const val KEY_PARALLEL_COUNT = "parallel_connection_count"
        private const val KEY_ENABLE_HTTP2 = "enable_http2"
        private const val KEY_USE_PARALLEL = "use_parallel_connections"
        private const val KEY_EXT_SEND_SKIP = "external_send_skip"
        private const val KEY_PLAYER_PREFERENCE = "player_preference"

        // Addon Playback
        private const val KEY_REMEMBER_AUDIO_DELAY = "remember_audio_delay"
        private const val KEY_NEXT_EPISODE = "auto_play_next_episode"
        private const val KEY_THRESHOLD_MODE = "next_episode_threshold_mode"
        private const val KEY_THRESHOLD_MIN = "next_episode_threshold_min"
        private const val KEY_THRESHOLD_PCT = "next_episode_threshold_pct"
        private const val KEY_NEXT_EPISODE_FALLBACK = "next_episode_fallback"
        private const val KEY_PREFER_BINGE = "prefer_binge_group"
        private const val KEY_AUTO_SKIP_INTRO = "auto_skip_intro"
        private const val KEY_AUTO_SKIP_RECAP = "auto_skip_recap"
        private const val KEY_AUTO_SKIP_OUTRO = "auto_skip_outro"
        private const val KEY_AUTO_SKIP_CREDITS = "auto_skip_credits"
        private const val KEY_SKIP_INTRO = "skip_intro"
        private const val KEY_AUTO_SWITCH = "auto_switch_on_error"
        private const val KEY_TORRENT_PROFILE = "torrent_profile"
        private const val KEY_TORRENT_CACHE_SIZE = "torrent_cache_size"
        private const val KEY_P2P_ENABLED = "p2p_enabled"
        private const val KEY_P2P_HIDE_STATS = "p2p_hide_stats"
        private const val KEY_AUTO_PLAY_MODE = "stream_auto_play_mode"
        private const val KEY_AUTO_PLAY_SOURCE = "stream_auto_play_source"
        private const val KEY_AUTO_PLAY_REGEX = "stream_auto_play_regex"
        private const val KEY_AUTO_PLAY_TIMEOUT = "stream_auto_play_timeout"
        private const val KEY_REUSE_LAST_LINK = "stream_reuse_last_link"
        private const val KEY_REUSE_CACHE_HOURS = "stream_reuse_cache_hours"
        private const val KEY_PREFETCH = "stream_prefetch_enabled"
        private const val KEY_ALLOW_LARGE_BUFFER = "allow_large_buffer"
        /**
         * The prefixes from here are joined directly with content, series or route ids to form
         * per-item keys.
         */
        private const val KEY_BINGE_PREFIX = "binge_group_"
        private const val KEY_LAST_LINK_PREFIX = "last_link_"
        private const val KEY_LAST_LINK_TIME_PREFIX = "last_link_time_"
        private const val KEY_STREAM_PROFILE_PREFIX = "stream_profile_"
        private const val KEY_STREAM_PROFILE_SERIES_PREFIX = "stream_profile_series_"
        private const val KEY_SKIP_SILENCE = "skip_silence"
        private const val KEY_SHOW_ONLY_PREFERRED = "show_only_preferred_languages"
        private const val KEY_REUSE_BINGE = "reuse_binge_group"
        private const val KEY_PERF_MODE = "native_memory_mode"
        /**
         * Per-route delay keys are this prefix followed by the route key as given.
         */
        private const val KEY_DELAY_PREFIX = "audio_delay_ms|"
        private const val KEY_VOD_LOOKAHEAD_MS = "vod_lookahead_buffer_ms"

        /**
         * Only words of three or more characters reach this check, because shorter ones are
         * already dropped by `extractReleaseTokens`.
         */
        private val COMMON_STOP_TOKENS = setOf(
            "the", "and", "mkv", "mp4", "avi", "episode", "season"
        )
    }
}
