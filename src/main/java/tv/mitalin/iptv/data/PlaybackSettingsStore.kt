package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.util.VolumeAudioProcessor

/** The playback settings under the name the players and playlist defaults use. */
typealias AppSettings = PlaybackSettingsStore

class PlaybackSettingsStore(context: Context) {
    val prefs = context.getSharedPreferences("playback_settings_prefs", Context.MODE_PRIVATE)

    fun isShowSubtitlesByDefault(): Boolean =
        prefs.getBoolean("show_subtitles_by_default", false)

    fun getPreferredSubtitleLanguage(): String =
        prefs.getString("preferred_subtitle_language", "") ?: ""

    fun setPreferredSubtitleLanguage(value: String) {
        prefs.edit().putString("preferred_subtitle_language", value).apply()
    }

    fun setPreferredAudioLanguage(value: String) {
        prefs.edit().putString("preferred_audio_language", value).apply()
    }

    fun getSeekStepSeconds(): Int = prefs.getInt("seek_step_seconds", 30)

    fun setSeekStepSeconds(seconds: Int) {
        // For example, 0 is stored as 1 and 900 as 600.
        prefs.edit().putInt("seek_step_seconds", seconds.coerceIn(1, 600)).apply()
    }

    fun getVodSeekStepSeconds(): Int = prefs.getInt("vod_seek_step_seconds", 10)

    fun setVodSeekStepSeconds(seconds: Int) {
        // The VOD range is narrower, 1..300 seconds.
        prefs.edit().putInt("vod_seek_step_seconds", seconds.coerceIn(1, 300)).apply()
    }

    /**
     * Reads are clamped too, so any stored value still lands in 5000..120000 ms.
     */
    fun getBufferSizeMs(): Int = prefs.getInt("buffer_size_ms", 60000).coerceIn(5000, 120000)

    fun setBufferSizeMs(ms: Int) {
        prefs.edit().putInt("buffer_size_ms", ms.coerceIn(5000, 120000)).apply()
    }

    /**
     * Defaults to 90 and is clamped to 10..300 on every read.
     */
    fun getCatchupLookaheadSeconds(): Int =
        prefs.getInt("catchup_lookahead_seconds", 90).coerceIn(10, 300)

    /** Live rewind window in seconds; only 0, 30 or 60 are accepted, anything else reads as 0. */
    fun getLiveRewindSeconds(): Int {
        val v = prefs.getInt("live_rewind_seconds", 0)
        return if (v in listOf(0, 30, 60)) v else 0
    }

    fun setLiveRewindSeconds(seconds: Int) {
        // Any other value, for example 45, is stored as 0.
        prefs.edit().putInt("live_rewind_seconds", if (seconds in listOf(0, 30, 60)) seconds else 0).apply()
    }

    fun isPreferHlsStreamFormat(): Boolean = prefs.getBoolean("prefer_hls_stream_format", false)

    /**
     * Values outside 0..2 are pulled to the nearest end.
     */
    fun getExternalPlayerMode(): Int =
        prefs.getInt("external_player_mode", 0).coerceIn(0, 2)

    fun getDefaultUserAgent(): String =
        prefs.getString("default_user_agent", "") ?: ""

    fun setDefaultUserAgent(value: String) {
        // The value is trimmed and capped at 256 characters before storing.
        prefs.edit().putString("default_user_agent", value.trim().take(256)).apply()
    }

    fun getUdpProxyHost(): String =
        prefs.getString("udp_proxy_host", "") ?: ""

    fun isPreferSoftwareAudioDecoder(): Boolean =
        prefs.getBoolean("prefer_software_audio_decoder", false)

    fun getChannelDeduplicationMode(): String {
        val value = prefs.getString("channel_deduplication_mode", "off")
        // An unrecognised stored value reads as "off".
        return if (value in deduplicationModes) value ?: "off" else "off"
    }

    fun isPreferSurroundAudio(): Boolean =
        prefs.getBoolean("prefer_surround_audio", false)

    fun isShowDiagnosticsOverlay(): Boolean =
        prefs.getBoolean("show_diagnostics_overlay", false)

    /** Whether audio passthrough is enabled. Default: ON. */
    /** The playback settings in the property form the live and cast players read. */
    val isAudioPassthrough: Boolean
        @JvmName("isAudioPassthroughValue") get() = isAudioPassthrough()

    val audioBoostDb: Int
        @JvmName("audioBoostDbValue") get() = getAudioBoostDb()

    val externalPlayerMode: Int
        @JvmName("externalPlayerModeValue") get() = getExternalPlayerMode()

    /** The same store as [prefs], under the name the settings hub reads it by. */
    val preferences get() = prefs

    /** How long the player's panels stay up: [getPanelsTimeoutMs]. */
    fun getTimeoutMs(): Int = getPanelsTimeoutMs()

    fun setShowDiagnosticsOverlay(enabled: Boolean) { prefs.edit().putBoolean("show_diagnostics_overlay", enabled).apply() }

    fun setPreferHlsStreamFormat(enabled: Boolean) { prefs.edit().putBoolean("prefer_hls_stream_format", enabled).apply() }

    fun setPreferSurroundAudio(enabled: Boolean) { prefs.edit().putBoolean("prefer_surround_audio", enabled).apply() }

    fun setShowSubtitlesByDefault(enabled: Boolean) { prefs.edit().putBoolean("show_subtitles_by_default", enabled).apply() }

    /** Stores a mode [getChannelDeduplicationMode] knows; anything else is stored as "off". */
    fun setChannelDeduplicationMode(mode: String) {
        prefs.edit().putString("channel_deduplication_mode", if (mode in deduplicationModes) mode else "off").apply()
    }

    fun isAudioPassthrough(): Boolean = prefs.getBoolean("audio_passthrough", true)

    /** Audio gain offset in dB, snapped to an allowed value. */
    fun getAudioBoostDb(): Int {
        val v = prefs.getInt("audio_boost_db", 0)
        return app.kotlin.AppHelpers.nearestAllowedValue(v)
    }

    fun setAudioBoostDb(dB: Int) {
        val clamped = app.kotlin.AppHelpers.nearestAllowedValue(dB)
        // The snapped value is both stored and applied, so the preference and the live gain agree.
        prefs.edit().putInt("audio_boost_db", clamped).apply()
        // This takes effect immediately, while apply() writes the preference asynchronously.
        VolumeAudioProcessor.applyGainToAll(clamped)
    }

    fun setAudioPassthrough(enabled: Boolean) {
        prefs.edit().putBoolean("audio_passthrough", enabled).apply()
    }

    /**
     * Signature of the audio-routing prefs (passthrough, software audio decoder,
     * surround audio); changes only when one of those three toggles changes.
     */
    fun audioSignature(): String =
        "${isAudioPassthrough()}|${isPreferSoftwareAudioDecoder()}|${isPreferSurroundAudio()}"

    /** Signature of the subtitle prefs (show by default, preferred language). */
    fun subtitleSignature(): String =
        "${isShowSubtitlesByDefault()}|${getPreferredSubtitleLanguage()}"

    fun getPanelsTimeoutMs(): Int =
        prefs.getInt("panels_timeout_ms", 4000)
    companion object {
        /** Recognised values for [getChannelDeduplicationMode]. */
        val deduplicationModes = setOf("off", "per_playlist", "all_playlists")
    }
}
