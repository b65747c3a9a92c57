/*
 * Maps a kind number to one playback setting and writes an untyped incoming value into it, either
 * through PlaybackSettingsStore setters or directly into its shared preferences. Each instance is
 * a function from Any? to Unit, so it can be passed wherever a value-change callback is expected.
 */
package app.addon.ui

import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.PlaybackSettingsStore

// kind selects which setting this handler writes
class SettingsChangeHandler(private val settings: PlaybackSettingsStore, private val kind: Int) : (Any?) -> Unit {
    /**
     * v must have the type that its kind casts to, or a ClassCastException is thrown. Kinds 0 and
     * 12 both write audio passthrough.
     */
    override fun invoke(v: Any?) {
        when (kind) {
            0  -> settings.setAudioPassthrough(v as Boolean)
            1  -> settings.setAudioBoostDb((v as String).toIntOrNull() ?: 0)
            // The value is in seconds: 5 becomes 5000 ms, and the result is clamped to 1000–30000,
            // so 0 stores 1000.
            6  -> settings.prefs.edit()
                .putInt("panels_timeout_ms", ((v as Number).toInt() * 1000).coerceIn(1000, 30000)).apply()
            7  -> {
                val mode = v as String
                // Modes other than last_frame or black are ignored. The two flags are written as
                // opposites, so black stores show_black_on_switch true and keep_content_on_reset
                // false.
                if (listOf("last_frame", "black").contains(mode)) {
                    val black = mode == "black"
                    val prefs = settings.prefs
                    prefs.edit().putBoolean("show_black_on_switch", black).apply()
                    prefs.edit().putBoolean("keep_content_on_reset", !black).apply()
                }
            }
            8  -> settings.prefs.edit().putBoolean("prefer_hls_stream_format", v as Boolean).apply()
            9  -> settings.prefs.edit().putBoolean("prefer_hardware_hevc", v as Boolean).apply()
            // Any string other than "software", including an unknown one, stores false.
            10 -> settings.prefs.edit().putBoolean("prefer_software_video_decoder", (v as String) == "software").apply()
            11 -> settings.prefs.edit().putBoolean("prefer_software_audio_decoder", (v as String) == "software").apply()
            12 -> settings.setAudioPassthrough(v as Boolean)
            13 -> settings.prefs.edit().putBoolean("prefer_surround_audio", v as Boolean).apply()
            14 -> settings.prefs.edit().putBoolean("afr_enabled", v as Boolean).apply()
            15 -> settings.prefs.edit().putBoolean("afr_enabled_live", v as Boolean).apply()
            18 -> {
                // Unrecognized strings map to 0, so the coerceIn below never changes the code.
                val code = when (v as String) {
                    "yes"      -> 1
                    "vod_only" -> 2
                    else       -> 0
                }
                settings.prefs.edit().putInt("external_player_mode", code.coerceIn(0, 2)).apply()
            }
            19 -> settings.prefs.edit().putBoolean("show_diagnostics_overlay", v as Boolean).apply()
            21 -> settings.prefs.edit().putBoolean("show_subtitles_by_default", v as Boolean).apply()
            // Clamped percent: 250 is stored as 200 and 30 as 50.
            22 -> settings.prefs.edit()
                .putInt("subtitle_size_percent", (v as Number).toInt().coerceIn(50, 200)).apply()
            23 -> settings.prefs.edit().putBoolean("subtitle_bold", v as Boolean).apply()
            else -> {
                // Every unlisted kind, such as 2–5, 16, 17 or 20, lands here as a subtitle color
                // index. Indices outside 0..3 fall back to the first color.
                val index = (v as Number).toInt()
                val colors = IptvSettings.SUBTITLE_COLORS
                val color = if (index in 0..3) colors[index] else colors[0]
                settings.prefs.edit().putInt("subtitle_text_color", color).apply()
            }
        }
    }
}
