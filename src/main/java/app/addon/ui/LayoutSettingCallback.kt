/*
 * Routes one value into the activity's layout settings, or fills a settings container with rows,
 * depending on the index the callback was built with. Setter indices cast the incoming value to a
 * Boolean, String or Int and write one field of `activity.layout`. Builder indices (1, 11, 15, 20,
 * 22, 28) take a `LinearLayout` and add rows to it, and each row gets a new callback whose setter
 * index writes the setting that row shows. Rows are built from the current stored values, so a
 * builder shows whatever the layout held when it ran.
 */
package app.addon.ui

import android.widget.LinearLayout
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

/**
 * Callbacks for the layout settings of AddonSettingsActivity.
 * [index] selects which setting is updated or which group of controls is built.
 */
class LayoutSettingCallback(
    val activity: AddonSettingsActivity,
    val index: Int
) : (Any?) -> Unit {
    /**
     * The runtime type of `value` must match what the chosen branch casts to: a null or wrongly
     * typed value makes the cast throw. Any index not matched below, including negative ones,
     * falls to the final branch and writes `showFileSizeBadges`, so an index outside 0..28 never
     * fails outright.
     */
    override fun invoke(value: Any?) {
        when (index) {
            // Written by the "Overall Ratings" row that case 1 builds.
            0 -> activity.layout.homeImdbRatingsShown = value as Boolean
            1 -> {
                // The first four rows pass `SettingsToggleCallback` indices 26 to 29, which belong
                // to that class and are not this class's cases 26 to 29.
                val container = value as LinearLayout
                activity.addToggleRow(container, "ly:poster_labels", "Show Poster Labels", "Show titles under posters in rows.", activity.layout.posterLabelsEnabled, SettingsToggleCallback(activity, 26))
                activity.addToggleRow(container, "ly:addon_name", "Show Addon Name", "Show source name under catalog titles.", activity.layout.catalogAddonNameEnabled, SettingsToggleCallback(activity, 27))
                activity.addToggleRow(container, "ly:catalog_type", "Show Catalog Type", "Show type suffix next to catalog name (Movie/Series).", activity.layout.catalogTypeSuffixEnabled, SettingsToggleCallback(activity, 28))
                activity.addToggleRow(container, "ly:hide_unreleased", "Hide Unreleased Content", "Hide movies and shows that haven't been released yet.", activity.layout.hideUnreleasedContent, SettingsToggleCallback(activity, 29))
                activity.addToggleRow(container, "ly:ratings", "Overall Ratings", "Ratings are shown on posters and previews.", activity.layout.homeImdbRatingsShown, LayoutSettingCallback(activity, 0))
            }
            2 -> activity.layout.continueWatchingEnabled = value as Boolean
            3 -> activity.layout.continueWatchingAutoPlay = value as Boolean
            // Receives one of the option values listed in case 11, "card", "wide" or "poster", as
            // a String.
            4 -> activity.layout.continueWatchingCardStyle = value as String
            5 -> activity.layout.useEpisodeThumbnailsInCw = value as Boolean
            6 -> activity.layout.blurContinueWatchingNextUp = value as Boolean
            7 -> activity.layout.showNextUpInCw = value as Boolean
            8 -> activity.layout.nextUpFromFurthestEpisode = value as Boolean
            9 -> activity.layout.showUnairedNextUp = value as Boolean
            // Receives "default", "streaming" or "split_upcoming" from the Sort Order row.
            10 -> activity.layout.continueWatchingSortMode = value as String
            // Builds the Continue Watching group. Each nested `if` hides rows whose setting has no
            // effect without its parent setting.
            11 -> {
                val container = value as LinearLayout
                val layoutStore = activity.layout
                activity.addToggleRow(container, "ly:cw", "Show Continue Watching", "Show the Continue Watching row on the home screen.", layoutStore.continueWatchingEnabled, LayoutSettingCallback(activity, 2))
                // With Continue Watching off, only the first toggle is added and the branch ends.
                if (layoutStore.continueWatchingEnabled) {
                    activity.addToggleRow(container, "ly:cw_auto_play", "Auto-Play from Continue Watching", "Start playing immediately when clicking Continue Watching or Next Up posters. Turn off to open the details screen instead.", layoutStore.continueWatchingAutoPlay, LayoutSettingCallback(activity, 3))
                    // Any stored style other than "wide" or "poster", including an empty or
                    // unknown one, is shown as "Card".
                    activity.addChoiceRow(container, "ly:cw_style", "Card Style", null, when (layoutStore.continueWatchingCardStyle) {
                        "wide" -> "Wide"
                        "poster" -> "Poster"
                        else -> "Card"
                    }, listOf("Card" to "card", "Wide" to "wide", "Poster" to "poster"), LayoutSettingCallback(activity, 4))
                    // Thumbnail and blur rows are skipped for the poster style. They only appear
                    // for "card" or "wide", or an unknown style shown as Card.
                    if (layoutStore.continueWatchingCardStyle != "poster") {
                        activity.addToggleRow(container, "ly:cw_thumbs", "Use Episode Thumbnails in Continue Watching", "Use episode thumbnails as default image. When disabled, uses backdrop.", layoutStore.useEpisodeThumbnailsInCw, LayoutSettingCallback(activity, 5))
                        // Blur depends on thumbnails being used, so its row appears only when that
                        // toggle is on.
                        if (layoutStore.useEpisodeThumbnailsInCw) {
                            activity.addToggleRow(container, "ly:cw_blur", "Blur Unwatched in Continue Watching", "Blur unwatched episode thumbnails to avoid spoilers.", layoutStore.blurContinueWatchingNextUp, LayoutSettingCallback(activity, 6))
                        }
                    }
                    activity.addToggleRow(container, "ly:next_up_cw", "Show Next Up & New Seasons", "Show the next unwatched episode or new season in Continue Watching after finishing an episode.", layoutStore.showNextUpInCw, LayoutSettingCallback(activity, 7))
                    // Both rows depend on Next Up being shown in Continue Watching.
                    if (layoutStore.showNextUpInCw) {
                        activity.addToggleRow(container, "ly:next_furthest", "Up Next From Furthest Episode", "Show next episode based on the furthest watched episode.", layoutStore.nextUpFromFurthestEpisode, LayoutSettingCallback(activity, 8))
                        activity.addToggleRow(container, "ly:unaired", "Show Unaired Next Up Episodes", "Include upcoming episodes and new seasons (within 7 days of air date) before they air.", layoutStore.showUnairedNextUp, LayoutSettingCallback(activity, 9))
                    }
                    // Unknown sort modes are shown as "Default".
                    activity.addChoiceRow(container, "ly:cw_sort", "Sort Order", null, when (layoutStore.continueWatchingSortMode) {
                        "streaming" -> "Streaming Style"
                        "split_upcoming" -> "Separate Upcoming Row"
                        else -> "Default"
                    }, listOf("Default" to "default", "Streaming Style" to "streaming", "Separate Upcoming Row" to "split_upcoming"), LayoutSettingCallback(activity, 10))
                }
            }
            // Choice rows hand back the option value as a String, so numeric settings parse it
            // here. For example, choosing "Dense" yields "112", which is stored as 112. A
            // non-numeric string makes `toInt` throw.
            12 -> activity.layout.posterCardWidthDp = (value as String).toInt()
            13 -> activity.layout.posterCardCornerRadiusDp = (value as String).toInt()
            14 -> activity.layout.alwaysShowLandscapeClearlogo = value as Boolean
            15 -> {
                val container = value as LinearLayout
                val layoutStore = activity.layout
                // Only the exact listed widths get their own label. Any other stored width, such
                // as 130 or 150, is shown as "Large", even though "Large" stores 140.
                val widthLabel = when (layoutStore.posterCardWidthDp) {
                    104 -> "Compact"
                    112 -> "Dense"
                    120 -> "Standard"
                    126 -> "Balanced"
                    134 -> "Comfort"
                    else -> "Large"
                }
                activity.addChoiceRow(container, "ly:width", "Width", null, widthLabel, listOf("Compact" to "104", "Dense" to "112", "Standard" to "120", "Balanced" to "126", "Comfort" to "134", "Large" to "140"), LayoutSettingCallback(activity, 12))
                // A radius not in 0, 4, 8 or 12 is shown as "Pill", so a stored 5 or 20 reads the
                // same as the listed 16.
                val radiusLabel = when (layoutStore.posterCardCornerRadiusDp) {
                    0 -> "Sharp"
                    4 -> "Subtle"
                    8 -> "Classic"
                    12 -> "Rounded"
                    else -> "Pill"
                }
                activity.addChoiceRow(container, "ly:radius", "Corner Radius", null, radiusLabel, listOf("Sharp" to "0", "Subtle" to "4", "Classic" to "8", "Rounded" to "12", "Pill" to "16"), LayoutSettingCallback(activity, 13))
                activity.addToggleRow(container, "ly:clearlogo", "Always Backdrop with Logo for Landscape Posters", "Ignore landscape poster from addon and use backdrop with clearlogo overlay instead.", layoutStore.alwaysShowLandscapeClearlogo, LayoutSettingCallback(activity, 14))
            }
            // Toggling this does not rebuild the group here, so the depth rows added by case 20
            // reflect the value at build time.
            16 -> activity.layout.cardDepthEnabled = value as Boolean
            // Cases 17 to 19 parse the option strings from case 20, for example "42" to 42 for a
            // balanced edge.
            17 -> activity.layout.cardDepthEdgeStrength = (value as String).toInt()
            18 -> activity.layout.cardDepthSheenStrength = (value as String).toInt()
            19 -> activity.layout.cardDepthEdgeCoverage = (value as String).toInt()
            20 -> {
                val container = value as LinearLayout
                val layoutStore = activity.layout

                activity.addToggleRow(container, "ly:depth", "Enable depth effect", "Adds a lit top edge and a soft sheen to image cards for a subtle sense of depth.", layoutStore.cardDepthEnabled, LayoutSettingCallback(activity, 16))

                // The three strength choices are offered only while depth is enabled.
                if (layoutStore.cardDepthEnabled) {
                    // Unlisted strengths fall back to the middle label "Balanced" rather than to
                    // the nearest value. A stored 30 is shown as Balanced, not Subtle.
                    val edgeLabel = when (layoutStore.cardDepthEdgeStrength) {
                        28 -> "Subtle"
                        42 -> "Balanced"
                        56 -> "Bold"
                        else -> "Balanced"
                    }
                    activity.addChoiceRow(container, "ly:depth_edge", "Edge glow", null, edgeLabel, listOf("Subtle" to "28", "Balanced" to "42", "Bold" to "56"), LayoutSettingCallback(activity, 17))

                    // Unlisted sheen values are shown as "Soft". Only an exact 0 is shown as
                    // "Off".
                    val sheenLabel = when (layoutStore.cardDepthSheenStrength) {
                        0 -> "Off"
                        10 -> "Soft"
                        16 -> "Bright"
                        else -> "Soft"
                    }
                    activity.addChoiceRow(container, "ly:depth_sheen", "Top sheen", null, sheenLabel, listOf("Off" to "0", "Soft" to "10", "Bright" to "16"), LayoutSettingCallback(activity, 18))

                    // Coverage values other than 0, 50 or 100 are shown as "Half".
                    val coverageLabel = when (layoutStore.cardDepthEdgeCoverage) {
                        0 -> "Top only"
                        50 -> "Half"
                        100 -> "Full outline"
                        else -> "Half"
                    }
                    activity.addChoiceRow(container, "ly:depth_coverage", "Edge coverage", null, coverageLabel, listOf("Top only" to "0", "Half" to "50", "Full outline" to "100"), LayoutSettingCallback(activity, 19))
                }
            }
            // Writes the pattern and then rebuilds the layout section. It is the only branch here
            // that calls `rebuildSection`, so the note and Clear row of case 22 update only for
            // this setting.
            21 -> {
                activity.layout.customPosterUrlPattern = value as String
                // The key matches the input row's key in case 22.
                activity.rebuildSection(SettingsSection.LAYOUT, "ly:custom_poster", false)
            }
            // Builds the custom poster group. A blank pattern, including a whitespace-only one,
            // counts as unset throughout.
            22 -> {
                val container = value as LinearLayout
                val layoutStore = activity.layout
                activity.addNote(container, "Provide a poster URL pattern from an external service. If a placeholder has no value for a given title, the original poster is used instead.")
                // The current pattern is echoed as a second note only when it is set.
                if (!layoutStore.customPosterUrlPattern.isBlank()) {
                    activity.addNote(container, layoutStore.customPosterUrlPattern)
                }
                // The row's value reads "Not set" for a blank pattern. Editing is handed to
                // `AddonSettingsAction` with index 8, and clearing uses index 9 below.
                activity.addInputRow(container, "ly:custom_poster", "Configure URL Pattern", layoutStore.customPosterUrlPattern.ifBlank { "Not set" }, false, null, null, AddonSettingsAction(activity, 8))
                // The Clear row exists only when there is a pattern to clear.
                if (!layoutStore.customPosterUrlPattern.isBlank()) {
                    activity.addInputRow(container, "ly:custom_poster_clear", "Clear", null, false, null, null, AddonSettingsAction(activity, 9))
                }
            }
            23 -> activity.layout.randomEpisodeEnabled = value as Boolean
            24 -> activity.layout.blurUnwatchedEpisodes = value as Boolean
            // Receives "show", "hide" or "hide_unwatched" from the Episode Ratings row in case 28.
            25 -> activity.layout.episodeRatingsVisibility = value as String
            26 -> activity.layout.detailPageTrailerButtonEnabled = value as Boolean
            27 -> activity.layout.showFullReleaseDate = value as Boolean
            // Builds the episode and detail-page group. It wires its rows to cases 23 to 27 of
            // this class.
            28 -> {
                val container = value as LinearLayout
                val layoutStore = activity.layout

                activity.addToggleRow(container, "ly:shuffle", "Shuffle", "Shuffle episodes from any series.", layoutStore.randomEpisodeEnabled, LayoutSettingCallback(activity, 23))

                activity.addToggleRow(container, "ly:blur_unwatched", "Blur Unwatched Episodes", "Blur episode thumbnails until watched to avoid spoilers.", layoutStore.blurUnwatchedEpisodes, LayoutSettingCallback(activity, 24))

                // Unknown visibility values are shown as "Show".
                val epLabel = when (layoutStore.episodeRatingsVisibility) {
                    "hide" -> "Hide"
                    "hide_unwatched" -> "Hide Unwatched"
                    else -> "Show"
                }

                activity.addChoiceRow(container, "ly:episode_ratings", "Episode Ratings", null, epLabel, listOf("Show" to "show", "Hide" to "hide", "Hide Unwatched" to "hide_unwatched"), LayoutSettingCallback(activity, 25))

                // Index 26 here is this class's trailer-button setter, distinct from the
                // `SettingsToggleCallback` index 26 used in case 1.
                activity.addToggleRow(container, "ly:trailer_button", "Show Trailer Button", "Show the trailer button on the detail page. Without an addon trailer it searches YouTube.", layoutStore.detailPageTrailerButtonEnabled, LayoutSettingCallback(activity, 26))

                activity.addToggleRow(container, "ly:full_date", "Show full release date", "For movies, show full release date instead of year only.", layoutStore.showFullReleaseDate, LayoutSettingCallback(activity, 27))
            }
            else -> activity.layout.showFileSizeBadges = value as Boolean
        }
    }
}
