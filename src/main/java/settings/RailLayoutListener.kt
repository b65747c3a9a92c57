/*
 * Applies one settings change, or builds one group of settings rows, for AddonSettingsActivity,
 * depending on the caseIndex fixed when the instance is made. Most cases cast the incoming value
 * and write it into a field of activity.playback, or of activity.store for cases 28 and above.
 * Cases 6, 11 and 27 take a LinearLayout and add rows to it. Each row gets either a new
 * RailLayoutListener with a different index or a SettingsToggleHandler as its change callback, so
 * a row's edits come back through this same when. The builders read the current playback values to
 * pick each row's label and to decide whether dependent rows are added at all.
 */
package settings

import android.widget.LinearLayout
import kotlin.jvm.internal.Lambda
import app.addon.ui.MetaFieldMapper
import app.addon.ui.SettingsToggleHandler
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

// Row callbacks and section builders for AddonSettingsActivity; caseIndex selects which one runs.
class RailLayoutListener(val activity: AddonSettingsActivity, val caseIndex: Int) : Lambda<Any?>(1), (Any?) -> Any? {

    /**
     * p1 is either the new value from a row or, in the builder cases, the layout to fill. Each
     * cast is unchecked against the row type, so a value of the wrong type throws
     * ClassCastException before anything is written.
     */
    override fun invoke(p1: Any?): Any {
        when (caseIndex) {
            0 -> {
                // Receives the code half of the options that case 6 builds: "none" for Not set,
                // otherwise an entry from availableLanguages.
                activity.playback.subtitlePreferredLanguage = p1 as String
            }

            1 -> {
                // Uses the same option list as the preferred language, so "none" can be stored
                // here as well.
                activity.playback.subtitleSecondaryLanguage = p1 as String
            }

            2 -> {
                activity.playback.useForcedSubtitles = p1 as Boolean
            }

            3 -> {
                activity.playback.showOnlyPreferredLanguages = p1 as Boolean
            }

            4 -> {
                activity.playback.stripSdh = p1 as Boolean
            }

            5 -> {
                // Case 6 offers "none", "language" and "addon"; any other stored string is
                // labelled "None (default order)" when the section is built.
                activity.playback.subtitleOrganizationMode = p1 as String
            }

            6 -> {
                // Builds the subtitle settings rows into the given layout.
                val layout = p1 as LinearLayout
                // Rows are added in this order, top to bottom. These first two toggles and the
                // styling rows further down report through SettingsToggleHandler indices rather
                // than through this class.
                activity.addToggleRow(layout, "pb:advanced_ass", "Advanced ASS/SSA subtitles", null, activity.playback.useLibass, SettingsToggleHandler(activity, 28))
                activity.addNote(layout, "Use the dedicated renderer for ASS effects, positioning and embedded fonts. Requires embedded styling; SDH stripping uses the standard renderer. Other subtitle formats keep their normal renderer.")
                activity.addToggleRow(layout, "pb:embedded_styles", "Use embedded subtitle styles", "Preserve supported colours, sizes and placement. Turn off to use your caption styling. Complex ASS effects and attached fonts require another renderer.", activity.playback.useEmbeddedSubtitleStyles, SettingsToggleHandler(activity, 29))
                val preferred = activity.playback.subtitlePreferredLanguage
                // A blank value or "none" both show as "Not set"; any other code is turned into a
                // display name by languageLabel.
                val preferredLabel = if (preferred.isBlank() || preferred == "none") "Not set" else AddonSettingsActivity.languageLabel(preferred)
                // A fresh list is built for every section build, with "Not set" first so it leads
                // the available languages.
                val subOptions = ArrayList<Pair<String, String>>()
                subOptions.add(Pair("Not set", "none"))
                subOptions.addAll(AddonSettingsActivity.availableLanguages())
                activity.addChoiceRow(layout, "pb:sub_lang", "Preferred Language", null, preferredLabel, subOptions, RailLayoutListener(activity, 0))
                val secondary = activity.playback.subtitleSecondaryLanguage
                // Only a blank value shows "Not set" here. A stored "none", which the option list
                // can produce, goes through secondaryLanguageLabel instead.
                val secondaryLabel = if (secondary.isBlank()) "Not set" else AddonSettingsActivity.secondaryLanguageLabel(secondary)
                val subOptionsSec = ArrayList<Pair<String, String>>()
                subOptionsSec.add(Pair("Not set", "none"))
                subOptionsSec.addAll(AddonSettingsActivity.availableLanguages())
                // The new value is routed to case 1, which writes subtitleSecondaryLanguage.
                activity.addChoiceRow(layout, "pb:sub_lang_secondary", "Secondary Preferred Language", null, secondaryLabel, subOptionsSec, RailLayoutListener(activity, 1))
                activity.addToggleRow(layout, "pb:forced", "Use Forced Subtitles", "Prefer forced subtitles when audio matches subtitle language; if unavailable, select nothing.", activity.playback.useForcedSubtitles, RailLayoutListener(activity, 2))
                activity.addToggleRow(layout, "pb:only_preferred", "Show Only Preferred Languages", "Hide all other subtitles languages from selection list.", activity.playback.showOnlyPreferredLanguages, RailLayoutListener(activity, 3))
                activity.addToggleRow(layout, "pb:strip_sdh", "Strip SDH subtitles", "Hide sound descriptions and speaker labels from text subtitles.", activity.playback.stripSdh, RailLayoutListener(activity, 4))
                val orgMode = activity.playback.subtitleOrganizationMode
                // Maps the stored mode back to the label used in the option list below; for
                // example "addon" gives "By addon".
                val orgLabel = if (orgMode == "language") "By language" else if (orgMode == "addon") "By addon" else "None (default order)"
                activity.addChoiceRow(layout, "pb:sub_org", "Subtitle Organization", null, orgLabel, listOf(Pair("None (default order)", "none"), Pair("By language", "language"), Pair("By addon", "addon")), RailLayoutListener(activity, 5))
                // 50..200 step 10 gives 16 choices: 50, 60, and so on up to 200.
                activity.addSliderRow(layout, "pb:sub_size", "Size", null, activity.playback.subtitleSize, MetaFieldMapper.percentVolume, (50..200 step 10).toList(), SettingsToggleHandler(activity, 21))
                // -60..60 gives 121 whole-number choices, including 0.
                activity.addSliderRow(layout, "pb:sub_offset", "Vertical Offset", null, activity.playback.subtitleVerticalOffset, MetaFieldMapper.percentSetting, (-60..60).toList(), SettingsToggleHandler(activity, 22))
                activity.addToggleRow(layout, "pb:sub_bold", "Bold", "Use bold font weight for subtitles.", activity.playback.subtitleBold, SettingsToggleHandler(activity, 23))
                // Colours are offered as hex strings. The current label comes from colorLabel
                // applied to the stored subtitleTextColor.
                activity.addChoiceRow(layout, "pb:sub_text_color", "Text Color", null, AddonSettingsActivity.colorLabel(activity.playback.subtitleTextColor), listOf(Pair("White", "0xFFFFFFFF"), Pair("Yellow", "0xFFFFFF00"), Pair("Cyan", "0xFF00FFFF"), Pair("Green", "0xFF00FF00"), Pair("Magenta", "0xFFFF00FF"), Pair("Red", "0xFFFF0000")), SettingsToggleHandler(activity, 24))
                activity.addChoiceRow(layout, "pb:sub_bg_color", "Background Color", null, AddonSettingsActivity.colorLabel(activity.playback.subtitleBackgroundColor), listOf(Pair("Transparent", "0x00000000"), Pair("Semi-transparent Black", "0x99000000"), Pair("Black", "0xFF000000")), SettingsToggleHandler(activity, 25))
                activity.addToggleRow(layout, "pb:sub_outline", "Outline", "Add outline around subtitle text for better visibility.", activity.playback.subtitleOutlineEnabled, SettingsToggleHandler(activity, 26))
                // The outline colour row exists only if the outline was already enabled when the
                // section was built.
                if (activity.playback.subtitleOutlineEnabled) {
                    activity.addChoiceRow(layout, "pb:sub_outline_color", "Outline Color", null, AddonSettingsActivity.colorLabel(activity.playback.subtitleOutlineColor), listOf(Pair("Black", "0xFF000000"), Pair("White", "0xFFFFFFFF")), SettingsToggleHandler(activity, 27))
                }
            }

            7 -> {
                // Case 11 offers "off", "start" and "start_stop"; an unrecognised value is
                // labelled "Off".
                activity.playback.frameRateMatchingMode = p1 as String
            }

            8 -> {
                activity.playback.resolutionMatchingEnabled = p1 as Boolean
            }

            9 -> {
                activity.playback.stripHdr10PlusSei = p1 as Boolean
            }

            10 -> {
                activity.playback.transparentLetterbox = p1 as Boolean
            }

            11 -> {
                // Builds the display matching and HDR rows into the given layout.
                val layout = p1 as LinearLayout
                val frameMode = activity.playback.frameRateMatchingMode
                // Unknown modes fall through to "Off", matching the first option.
                val frameLabel = if (frameMode == "start") "On start" else if (frameMode == "start_stop") "On start/stop" else "Off"
                activity.addChoiceRow(layout, "pb:frame_rate", "Frame Rate Matching", null, frameLabel, listOf(Pair("Off", "off"), Pair("On start", "start"), Pair("On start/stop", "start_stop")), RailLayoutListener(activity, 7))
                activity.addToggleRow(layout, "pb:resolution", "Resolution matching", "Allow display mode changes to match video resolution.", activity.playback.resolutionMatchingEnabled, RailLayoutListener(activity, 8))
                // A note row that holds text only and has no stored value or callback.
                activity.addNote(layout, "Dolby Vision and HDR use the device decoder and display. Profile compatibility depends on your hardware. Profile conversion is not available in this build.")
                activity.addToggleRow(layout, "pb:strip_hdr10plus", "Strip HDR10+ Metadata", "Remove HDR10+ dynamic metadata from streams.", activity.playback.stripHdr10PlusSei, RailLayoutListener(activity, 9))
                activity.addToggleRow(layout, "pb:true_black", "True black bars", "Leave the bars around the picture unpainted so HDR stays true black.", activity.playback.transparentLetterbox, RailLayoutListener(activity, 10))
            }

            12 -> {
                // Sliders work in whole seconds and the stored field is in milliseconds. For
                // example, 30 becomes 30000. Case 27 divides by 1000 to get back the slider
                // position.
                activity.playback.bufferMaxMs = (p1 as Number).toInt() * 1000
            }

            13 -> {
                activity.playback.bufferForPlaybackMs = (p1 as Number).toInt() * 1000
            }

            14 -> {
                // The same seconds-to-milliseconds conversion as cases 12, 13, 15 and 26.
                activity.playback.bufferForPlaybackAfterRebufferMs = (p1 as Number).toInt() * 1000
            }

            15 -> {
                activity.playback.bufferBackBufferMs = (p1 as Number).toInt() * 1000
            }

            16 -> {
                activity.playback.vodCacheEnabled = p1 as Boolean
            }

            17 -> {
                activity.playback.parallelNetworkEnabled = p1 as Boolean
            }

            18 -> {
                activity.playback.enableHttp2 = p1 as Boolean
            }

            19 -> {
                activity.playback.useParallelConnections = p1 as Boolean
            }

            20 -> {
                // The slider in case 27 offers only 2, 3 or 4.
                activity.playback.parallelConnectionCount = (p1 as Number).toInt()
            }

            21 -> {
                // Choice rows pass their value as a String, so "1024" is parsed to 1024. A string
                // that is not a number throws NumberFormatException.
                activity.playback.parallelChunkSizeKb = (p1 as String).toInt()
            }

            22 -> {
                // Lookahead and rewind values are stored as plain seconds, with no millisecond
                // conversion, unlike the buffer durations.
                activity.playback.vodLookaheadSeconds = (p1 as Number).toInt()
            }

            23 -> {
                activity.playback.vodRewindCacheSeconds = (p1 as Number).toInt()
            }

            24 -> {
                activity.playback.nativeMemoryModeEnabled = p1 as Boolean
            }

            25 -> {
                activity.playback.bufferEngineEnabled = p1 as Boolean
            }

            26 -> {
                // Pairs with the Min Buffer Duration slider, whose values run from 5 to 120
                // seconds.
                activity.playback.bufferMinMs = (p1 as Number).toInt() * 1000
            }

            27 -> {
                // Builds the buffering and network rows into the given layout; buffer values are shown in seconds.
                val layout = p1 as LinearLayout
                // The value list is not evenly spaced; it runs from 15 seconds up to 300.
                activity.addSliderRow(layout, "pb:vod_lookahead", "Lookahead Buffer Size", "Choose how far ahead VOD, addon, and server streams are downloaded.", activity.playback.vodLookaheadSeconds, MetaFieldMapper.secondsLabel, listOf(15, 30, 45, 60, 90, 120, 150, 180, 240, 300), RailLayoutListener(activity, 22))
                // The 0 entry is the only value that offOrSeconds can label as off. The other
                // entries are second counts.
                activity.addSliderRow(layout, "pb:vod_rewind_cache", "Rewind Memory Cache", "Save 15\u201330s (or a custom amount) in memory behind the playhead for faster rewinding.", activity.playback.vodRewindCacheSeconds, MetaFieldMapper.offOrSeconds, listOf(0, 10, 15, 20, 25, 30, 45, 60, 90, 120), RailLayoutListener(activity, 23))
                activity.addToggleRow(layout, "pb:perf", "Larger playback buffer", "Increase the buffer allowance within a capped fraction of the app heap.", activity.playback.nativeMemoryModeEnabled, RailLayoutListener(activity, 24))
                activity.addToggleRow(layout, "pb:buffer_engine", "Custom Playback Buffers", "Override Media3's default buffering with the values below.", activity.playback.bufferEngineEnabled, RailLayoutListener(activity, 25))
                // The five buffer sliders are added only while bufferEngineEnabled was true at
                // build time. Their stored milliseconds are kept either way.
                if (activity.playback.bufferEngineEnabled) {
                    // Integer division gives the slider position; for example, 15000 ms gives 15,
                    // and 2500 ms would give 2.
                    activity.addSliderRow(layout, "pb:buffer_min", "Min Buffer Duration", null, activity.playback.bufferMinMs / 1000, MetaFieldMapper.secondsSetting, (5..120 step 5).toList(), RailLayoutListener(activity, 26))
                    activity.addSliderRow(layout, "pb:buffer_max", "Max Buffer Duration", null, activity.playback.bufferMaxMs / 1000, MetaFieldMapper.secondsDelay, (5..120 step 5).toList(), RailLayoutListener(activity, 12))
                    activity.addSliderRow(layout, "pb:buffer_initial", "Initial Buffer", null, activity.playback.bufferForPlaybackMs / 1000, MetaFieldMapper.secondsDuration, (1..60).toList(), RailLayoutListener(activity, 13))
                    activity.addSliderRow(layout, "pb:buffer_rebuffer", "Buffer After Rebuffer", null, activity.playback.bufferForPlaybackAfterRebufferMs / 1000, MetaFieldMapper.secondsInterval, (1..120).toList(), RailLayoutListener(activity, 14))
                    // Only this buffer slider starts at 0; 0..120 step 5 gives 25 choices.
                    activity.addSliderRow(layout, "pb:buffer_back", "Back Buffer Duration", null, activity.playback.bufferBackBufferMs / 1000, MetaFieldMapper.secondsTimeout, (0..120 step 5).toList(), RailLayoutListener(activity, 15))
                }
                activity.addToggleRow(layout, "pb:vod_cache", "VOD Disk Cache", "Persist downloaded bytes to disk for the current stream.", activity.playback.vodCacheEnabled, RailLayoutListener(activity, 16))
                activity.addToggleRow(layout, "pb:parallel_net", "Custom Network", "Use multiple parallel connections to fetch progressive streams.", activity.playback.parallelNetworkEnabled, RailLayoutListener(activity, 17))
                // The HTTP/2 and parallel rows depend on Custom Network. The count and chunk rows
                // also need Parallel Connections, so both flags must be on at build time.
                if (activity.playback.parallelNetworkEnabled) {
                    activity.addToggleRow(layout, "pb:http2", "Enable HTTP/2", "Enable HTTP/2 protocol for network connections.", activity.playback.enableHttp2, RailLayoutListener(activity, 18))
                    activity.addToggleRow(layout, "pb:parallel", "Parallel Connections", "Use multiple connections in parallel for fetching streams.", activity.playback.useParallelConnections, RailLayoutListener(activity, 19))
                    if (activity.playback.useParallelConnections) {
                        activity.addSliderRow(layout, "pb:conn_count", "Connection Count", null, activity.playback.parallelConnectionCount, MetaFieldMapper.intString, (2..4).toList(), RailLayoutListener(activity, 20))
                        val chunkKb = activity.playback.parallelChunkSizeKb
                        // Values below 1024 show in KB. Anything else shows whole MB by integer
                        // division: 512 gives "512 KB", 2048 gives "2 MB", and 1536 gives "1 MB".
                        val chunkLabel = if (chunkKb < 1024) "$chunkKb KB" else if (chunkKb % 1024 == 0) "${chunkKb / 1024} MB" else "${chunkKb / 1024} MB"
                        // Each option's value is the KB count as a string, which case 21 parses
                        // back to an Int.
                        activity.addChoiceRow(layout, "pb:chunk_size", "Chunk Size", null, chunkLabel, listOf(Pair("256 KB", "256"), Pair("512 KB", "512"), Pair("1 MB", "1024"), Pair("2 MB", "2048"), Pair("4 MB", "4096"), Pair("8 MB", "8192"), Pair("16 MB", "16384"), Pair("32 MB", "32768"), Pair("64 MB", "65536"), Pair("128 MB", "131072")), RailLayoutListener(activity, 21))
                    }
                }
            }

            28 -> {
                // Writes to activity.store rather than to playback.
                activity.store.filterDolbyVision = p1 as Boolean
            }

            else -> {
                // Reached by every caseIndex not matched above, not only 29, and expects a
                // Boolean.
                activity.store.filterTorrentOnly = p1 as Boolean
            }
        }
        // Both setter and builder cases return Unit; no case passes a result back to the caller.
        return Unit
    }
}
