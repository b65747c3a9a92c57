/*
 * Settings-screen logic packed into one function object whose behaviour is chosen by the integer
 * id it was built with. Ids 2, 6, 14 and 26 take a LinearLayout and fill it with rows through the
 * activity's addToggleRow, addChoiceRow, addStepperRow and addInputRow helpers. Each row is wired
 * to a fresh instance of this class (or of LayoutSettingCallback or AddonSettingsAction) that
 * carries a different id. The other ids receive a row's new value and write it into
 * activity.layout or activity.playback, except id 9, which turns a number into a display label.
 * The builders read the current settings at build time, so the labels and conditional rows reflect
 * the values as they stood when the section was built.
 */
package app.addon.ui

import android.widget.LinearLayout
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

/** Row builders and value handlers of the addon settings screen, selected by [id]. */
class AddonSettingsCallback(
    @JvmField val activity: AddonSettingsActivity,
    @JvmField val id: Int
) : Lambda<Any>(1), Function1<Any, Any> {

    /**
     * Dispatches on id; every branch except 9 returns Unit, which only satisfies the
     * Function1<Any, Any> signature. Each branch casts obj to the type its row delivers, so a
     * value of another type throws ClassCastException.
     */
    override fun invoke(obj: Any): Any {
        when (id) {
            0 -> {
                val placement = obj as String
                // Receives the stored value half of the chosen pair ("bottom" or "top"), not the
                // visible label.
                activity.layout.streamBadgePlacement = placement
                return Unit
            }
            1 -> {
                val showLogo = obj as Boolean
                activity.layout.showAddonLogo = showLogo
                return Unit
            }
            2 -> {
                val linearLayout = obj as LinearLayout
                val settingsActivity = activity
                // Builds the layout badge rows; the size-badge toggle is handled by
                // LayoutSettingCallback, while the position and logo rows come back into this
                // class as ids 0 and 1.
                settingsActivity.addToggleRow(linearLayout, "ly:size_badges", "Size badges", "Show file size badges in stream results and player source panels.", settingsActivity.layout.showFileSizeBadges, LayoutSettingCallback(settingsActivity, 29))
                // The current label is "Top" only when the stored value is exactly "top"; any
                // other value, including an unset one, shows as "Bottom".
                settingsActivity.addChoiceRow(linearLayout, "ly:badge_position", "Badge position", null, if (settingsActivity.layout.streamBadgePlacement == "top") "Top" else "Bottom", listOf(Pair("Bottom", "bottom"), Pair("Top", "top")), AddonSettingsCallback(settingsActivity, 0))
                settingsActivity.addToggleRow(linearLayout, "ly:addon_logo", "Addon logo", "Show addon logo and name next to stream sources.", settingsActivity.layout.showAddonLogo, AddonSettingsCallback(settingsActivity, 1))
                return Unit
            }
            3 -> {
                val preference = obj as String
                // Stores one of "internal", "external" or "ask", the second elements of the pairs
                // offered by the id 6 builder.
                activity.playback.playerPreference = preference
                return Unit
            }
            4 -> {
                val enabled = obj as Boolean
                activity.playback.autoSwitchInternalPlayerOnError = enabled
                return Unit
            }
            5 -> {
                val enabled = obj as Boolean
                activity.playback.externalPlayerForwardSubtitles = enabled
                return Unit
            }
            6 -> {
                val linearLayout = obj as LinearLayout
                val settingsActivity = activity
                val playerPreference = settingsActivity.playback.playerPreference
                // The label falls back to "Internal" for any value other than "external" or "ask".
                settingsActivity.addChoiceRow(linearLayout, "pb:player", "Default Player", null, if (playerPreference == "external") "External" else if (playerPreference == "ask") "Ask every time" else "Internal", listOf(Pair("Internal", "internal"), Pair("External", "external"), Pair("Ask every time", "ask")), AddonSettingsCallback(settingsActivity, 3))
                settingsActivity.addToggleRow(linearLayout, "pb:auto_switch", "Retry on startup error", "On a decoder failure, try a different compatible Android software decoder once.", settingsActivity.playback.autoSwitchInternalPlayerOnError, AddonSettingsCallback(settingsActivity, 4))
                // The subtitle-forwarding toggle appears whenever the preference is not exactly
                // "internal", so "external", "ask" or any unrecognised value shows it. It reads
                // the value at build time, so the row only appears or disappears when this section
                // is built again.
                if (settingsActivity.playback.playerPreference != "internal") {
                    settingsActivity.addToggleRow(linearLayout, "pb:ext_subs", "Forward subtitles to external player", "Fetch subtitles in your preferred language from addons and pass them to external players that support them.", settingsActivity.playback.externalPlayerForwardSubtitles, AddonSettingsCallback(settingsActivity, 5))
                }
                return Unit
            }
            7 -> {
                val mode = obj as String
                // Stores "manual", "first" or "regex"; the id 14 builder shows the regex input
                // only for "regex".
                activity.playback.streamAutoPlayMode = mode
                return Unit
            }
            8 -> {
                val regex = obj as String
                activity.playback.streamAutoPlayRegex = regex
                // After storing the pattern, the PLAYBACK section is rebuilt with the regex row's
                // key "pb:regex", so the input's shown text picks up the new pattern or the
                // placeholder.
                activity.rebuildSection(SettingsSection.PLAYBACK, "pb:regex", false)
                return Unit
            }
            9 -> {
                val seconds = (obj as Number).toInt()
                // Label formatter for the timeout stepper: 0 gives "Instant", 30 or more gives
                // "Unlimited", anything else gives the seconds with an "s" suffix. For example, 15
                // gives "15s" and 30, the stepper's last option, gives "Unlimited".
                return if (seconds == 0) "Instant" else if (seconds >= 30) "Unlimited" else "${seconds}s"
            }
            10 -> {
                val seconds = (obj as Number).toInt()
                // Commit handler for the timeout stepper; it stores the raw seconds, so 30 is
                // saved as 30 even though it is labelled "Unlimited".
                activity.playback.streamAutoPlayTimeoutSeconds = seconds
                return Unit
            }
            11 -> {
                val enabled = obj as Boolean
                activity.playback.streamReuseLastLinkEnabled = enabled
                return Unit
            }
            12 -> {
                val hours = obj as String
                // The choice values are built as hours.toString() in the id 14 builder, so parsing
                // them back gives the hour count, for example "24" becomes 24. A non-numeric
                // string would throw NumberFormatException.
                activity.playback.streamReuseLastLinkCacheHours = hours.toInt()
                return Unit
            }
            13 -> {
                val enabled = obj as Boolean
                activity.playback.streamPrefetchEnabled = enabled
                return Unit
            }
            14 -> {
                val linearLayout = obj as LinearLayout
                val settingsActivity = activity
                val streamAutoPlayMode = settingsActivity.playback.streamAutoPlayMode
                // Any mode other than "first" or "regex" is labelled as manual selection.
                settingsActivity.addChoiceRow(linearLayout, "pb:auto_stream", "Auto Stream Selection", null, if (streamAutoPlayMode == "first") "Auto-play first source" else if (streamAutoPlayMode == "regex") "Auto-play regex match" else "Manual (choose stream)", listOf(Pair("Manual (choose stream)", "manual"), Pair("Auto-play first source", "first"), Pair("Auto-play regex match", "regex")), AddonSettingsCallback(settingsActivity, 7))
                if (settingsActivity.playback.streamAutoPlayMode == "regex") {
                    val streamAutoPlayRegex = settingsActivity.playback.streamAutoPlayRegex
                    // A blank or whitespace-only pattern shows an example hint instead of the
                    // pattern. This row exists only while the mode is "regex" at build time.
                    settingsActivity.addInputRow(linearLayout, "pb:regex", "Regex Pattern", if (streamAutoPlayRegex.isBlank()) "No pattern set. Example: 4K|2160p|Remux" else streamAutoPlayRegex, false, null, null, AddonSettingsAction(settingsActivity, 10), 240)
                }
                // The stepper takes two callbacks from this class, id 9 for labels and id 10 for
                // storing. Its options skip from 10 to 15 and then go up in fives to 30.
                settingsActivity.addStepperRow(linearLayout, "pb:timeout", "Stream Selection Timeout", "Wait time for addons before selecting.", settingsActivity.playback.streamAutoPlayTimeoutSeconds, AddonSettingsCallback(settingsActivity, 9), listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 30), AddonSettingsCallback(settingsActivity, 10))
                settingsActivity.addToggleRow(linearLayout, "pb:reuse", "Reuse Last Link", "Auto-play your last working stream for this same movie/episode when cache is still valid.", settingsActivity.playback.streamReuseLastLinkEnabled, AddonSettingsCallback(settingsActivity, 11))
                // The cache-duration choice is offered only while link reuse is on. Turning reuse
                // off hides it only after the section is built again, and the stored hour count is
                // kept.
                if (settingsActivity.playback.streamReuseLastLinkEnabled) {
                    val currentLabel = settingsActivity.formatHours(settingsActivity.playback.streamReuseLastLinkCacheHours)
                    // Each option pairs formatHours' text as the label with the plain hour number
                    // as the value. For example, 168 becomes (formatHours(168) text, "168").
                    val options = listOf(1, 2, 3, 6, 12, 24, 48, 72, 168).map { hours ->
                        Pair(settingsActivity.formatHours(hours).toString(), hours.toString())
                    }
                    settingsActivity.addChoiceRow(linearLayout, "pb:reuse_cache", "Last Link Cache Duration", null, currentLabel, options, AddonSettingsCallback(settingsActivity, 12))
                }
                settingsActivity.addToggleRow(linearLayout, "pb:prefetch", "Pre-fetch Streams", "Load streams in the background while on the detail screen so they are ready when Play is pressed. Turn off for rate-limited sources (usenet, debrid).", settingsActivity.playback.streamPrefetchEnabled, AddonSettingsCallback(settingsActivity, 13))
                return Unit
            }
            15 -> {
                val episodes = (obj as Number).toInt()
                // Receives a value from the "Prompt After" stepper, whose options are 2 through 6.
                activity.playback.stillWatchingEpisodeThreshold = episodes
                return Unit
            }
            16 -> {
                val enabled = obj as Boolean
                activity.playback.streamAutoPlayPreferBingeGroup = enabled
                return Unit
            }
            17 -> {
                val enabled = obj as Boolean
                activity.playback.streamAutoPlayReuseBingeGroup = enabled
                return Unit
            }
            18 -> {
                val enabled = obj as Boolean
                activity.playback.postPlayRecommendationsEnabled = enabled
                return Unit
            }
            19 -> {
                val percent = (obj as Number).toInt()
                // Receives a value from the movie-timing stepper, whose options are 80 through
                // 100.
                activity.playback.postPlayMovieThresholdPercent = percent
                return Unit
            }
            20 -> {
                val enabled = obj as Boolean
                activity.playback.streamAutoPlayNextEpisodeEnabled = enabled
                return Unit
            }
            21 -> {
                val enabled = obj as Boolean
                activity.playback.streamAutoPlayNextEpisodeFallbackEnabled = enabled
                return Unit
            }
            22 -> {
                val mode = obj as String
                // Stores "percentage" or "minutes"; the id 26 builder uses this to decide which
                // threshold stepper to show.
                activity.playback.nextEpisodeThresholdMode = mode
                return Unit
            }
            23 -> {
                val percent = (obj as Number).toInt()
                activity.playback.nextEpisodeThresholdPercent = percent
                return Unit
            }
            24 -> {
                val minutes = (obj as Number).toInt()
                // Receives a value from the minutes stepper, whose options are 0 through 7.
                activity.playback.nextEpisodeThresholdMinutesBeforeEnd = minutes
                return Unit
            }
            25 -> {
                val enabled = obj as Boolean
                activity.playback.stillWatchingEnabled = enabled
                return Unit
            }
            26 -> {
                val linearLayout = obj as LinearLayout
                val settingsActivity = activity
                // Builds the next-episode rows in a fixed order. Steppers that depend on the
                // threshold mode, on Still Watching or on post-play recommendations are inserted
                // right after the row that controls them.
                settingsActivity.addToggleRow(linearLayout, "pb:next", "Auto-play Next Episode", "Start next episode automatically when prompt appears.", settingsActivity.playback.streamAutoPlayNextEpisodeEnabled, AddonSettingsCallback(settingsActivity, 20))
                settingsActivity.addToggleRow(linearLayout, "pb:next_fallback", "Fallback when binge group fails", "Auto-select first available stream if binge group is not found. When off, shows the stream picker instead.", settingsActivity.playback.streamAutoPlayNextEpisodeFallbackEnabled, AddonSettingsCallback(settingsActivity, 21))
                // The label says "Minutes before end" only for exactly "minutes" and "Percentage"
                // otherwise.
                settingsActivity.addChoiceRow(linearLayout, "pb:threshold_mode", "Next Episode Threshold Mode", null, if (settingsActivity.playback.nextEpisodeThresholdMode == "minutes") "Minutes before end" else "Percentage", listOf(Pair("Percentage", "percentage"), Pair("Minutes before end", "minutes")), AddonSettingsCallback(settingsActivity, 22))
                // The stepper is chosen by exact equality with "percentage", so any other stored
                // mode gets the minutes stepper. The percentage stepper runs from 50 to 100.
                if (settingsActivity.playback.nextEpisodeThresholdMode == "percentage") {
                    settingsActivity.addStepperRow(linearLayout, "pb:threshold_pct", "Threshold Percentage", "Fallback when no outro timestamp exists.", settingsActivity.playback.nextEpisodeThresholdPercent, MetaFieldMapper.percentLabel, (50..100).toList(), AddonSettingsCallback(settingsActivity, 23))
                } else {
                    settingsActivity.addStepperRow(linearLayout, "pb:threshold_min", "Threshold Minutes", "Fallback when no outro timestamp exists.", settingsActivity.playback.nextEpisodeThresholdMinutesBeforeEnd, MetaFieldMapper.minuteText, (0..7).toList(), AddonSettingsCallback(settingsActivity, 24))
                }
                settingsActivity.addToggleRow(linearLayout, "pb:still", "Still Watching", "Ask whether to keep watching after a run of episodes.", settingsActivity.playback.stillWatchingEnabled, AddonSettingsCallback(settingsActivity, 25))
                // The episode-count stepper exists only while Still Watching is enabled at build
                // time; its stored threshold is kept when the feature is off.
                if (settingsActivity.playback.stillWatchingEnabled) {
                    settingsActivity.addStepperRow(linearLayout, "pb:still_count", "Prompt After", "The number of episodes to auto-play before prompting.", settingsActivity.playback.stillWatchingEpisodeThreshold, MetaFieldMapper.intText, (2..6).toList(), AddonSettingsCallback(settingsActivity, 15))
                }
                settingsActivity.addToggleRow(linearLayout, "pb:prefer_binge", "Prefer Binge Group (Next Episode)", "Try the same source profile first (same addon/quality group) before normal auto-play rules.", settingsActivity.playback.streamAutoPlayPreferBingeGroup, AddonSettingsCallback(settingsActivity, 16))
                settingsActivity.addToggleRow(linearLayout, "pb:reuse_binge", "Reuse Binge Group", "Remember and reuse the last binge group across sessions.", settingsActivity.playback.streamAutoPlayReuseBingeGroup, AddonSettingsCallback(settingsActivity, 17))
                settingsActivity.addToggleRow(linearLayout, "pb:post_play", "Post-play Recommendations", "Show recommendations near the end of movies and series.", settingsActivity.playback.postPlayRecommendationsEnabled, AddonSettingsCallback(settingsActivity, 18))
                // The movie-timing stepper, 80 to 100 percent, is added only when post-play
                // recommendations are enabled at build time.
                if (settingsActivity.playback.postPlayRecommendationsEnabled) {
                    settingsActivity.addStepperRow(linearLayout, "pb:movie_threshold", "Movie Recommendation Timing", "Choose when movie recommendations appear.", settingsActivity.playback.postPlayMovieThresholdPercent, MetaFieldMapper.percentText, (80..100).toList(), AddonSettingsCallback(settingsActivity, 19))
                }
                return Unit
            }
            27 -> {
                val enabled = obj as Boolean
                // Ids 27, 28 and the fallback branch write skip settings, but no builder in this
                // class creates rows that use these ids.
                activity.playback.skipIntroEnabled = enabled
                return Unit
            }
            28 -> {
                val enabled = obj as Boolean
                activity.playback.autoSkipIntro = enabled
                return Unit
            }
            else -> {
                // Reached for every id outside 0 to 28, not only 29. Each such id stores a Boolean
                // into autoSkipRecap, and a non-Boolean value throws.
                val enabled = obj as Boolean
                activity.playback.autoSkipRecap = enabled
                return Unit
            }
        }
    }
}
