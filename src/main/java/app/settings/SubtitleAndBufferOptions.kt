/*
 * Opens one playback choice dialog picked by the option number: subtitle size, vertical position,
 * three subtitle colours, or the VOD lookahead and rewind cache lengths. Each branch builds a
 * value list and derives the labels from it. It preselects the entry equal to the store's current
 * value, or a fixed index when none matches. The choice goes to a PlaybackSettingChangeHandler
 * built with that same list, the store and a kind numbered 0 to 6, matching the branches in order.
 */
package app.settings

import app.player.SubtitleStyles
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Holds only the option number, the store and the activity; each invoke builds a fresh list and
 * handler.
 */
class SubtitleAndBufferOptions(
    private val option: Int,
    private val store: AddonPlaybackStore,
    private val activity: SettingsHubActivity,
) : () -> Unit {

    override fun invoke() {
        // Any option other than 0 to 5 opens the rewind cache dialog.
        when (option) {
            0 -> {
                // Sixteen sizes from 50 to 200 in steps of 10; the fallback index 7 preselects
                // 120%.
                val sizes = (50..200 step 10).toList()
                // indexOfFirst returns -1 when nothing matches, which takeIf turns into null so
                // the elvis default applies.
                activity.showChoiceDialog(
                    title = "Subtitle size",
                    options = sizes.map { "$it%" },
                    selectedIndex = sizes.indexOfFirst { it == store.subtitleSize }.takeIf { it >= 0 } ?: 7,
                    onSelected = PlaybackSettingChangeHandler(
                        playbackStore = store,
                        options = sizes,
                        activity = activity,
                        kind = 0,
                    ),
                )
            }
            1 -> {
                // Twenty-five offsets from -60 to 60 in steps of 5. With no match, indexOf(5)
                // gives index 13, and because 5 is in the list the last fallback to 0 is not
                // reached.
                val offsets = (-60..60 step 5).toList()
                activity.showChoiceDialog(
                    title = "Subtitle vertical position",
                    options = offsets.map { "$it%" },
                    selectedIndex = offsets.indexOfFirst { it == store.subtitleVerticalOffset }.takeIf { it >= 0 } ?: offsets.indexOf(5).takeIf { it >= 0 } ?: 0,
                    onSelected = PlaybackSettingChangeHandler(
                        playbackStore = store,
                        options = offsets,
                        activity = activity,
                        kind = 1,
                    ),
                )
            }
            2 -> {
                // The three colour branches compare each entry's color against the stored colour
                // and default to the first entry.
                val c = SubtitleStyles.textColors
                activity.showChoiceDialog(
                    title = "Subtitle text colour",
                    options = c.map { it.label },
                    selectedIndex = c.indexOfFirst { it.color == store.subtitleTextColor }.takeIf { it >= 0 } ?: 0,
                    onSelected = PlaybackSettingChangeHandler(
                        playbackStore = store,
                        options = c,
                        activity = activity,
                        kind = 2,
                    ),
                )
            }
            3 -> {
                val c = SubtitleStyles.backgroundColors
                activity.showChoiceDialog(
                    title = "Subtitle background colour",
                    options = c.map { it.label },
                    selectedIndex = c.indexOfFirst { it.color == store.subtitleBackgroundColor }.takeIf { it >= 0 } ?: 0,
                    onSelected = PlaybackSettingChangeHandler(
                        playbackStore = store,
                        options = c,
                        activity = activity,
                        kind = 3,
                    ),
                )
            }
            4 -> {
                val c = SubtitleStyles.outlineColors
                activity.showChoiceDialog(
                    title = "Subtitle outline colour",
                    options = c.map { it.label },
                    selectedIndex = c.indexOfFirst { it.color == store.subtitleOutlineColor }.takeIf { it >= 0 } ?: 0,
                    onSelected = PlaybackSettingChangeHandler(
                        playbackStore = store,
                        options = c,
                        activity = activity,
                        kind = 4,
                    ),
                )
            }
            5 -> {
                // Ten second counts labelled by formatIntervalWithNinetyOptionDefault; the
                // fallback index 4 preselects 90.
                val values = listOf(15, 30, 45, 60, 90, 120, 150, 180, 240, 300)
                activity.showChoiceDialog(
                    title = "VOD / Addon lookahead buffer",
                    options = values.map { SettingsHubActivity.formatIntervalWithNinetyOptionDefault(it) },
                    selectedIndex = values.indexOfFirst { it == store.vodLookaheadSeconds }.takeIf { it >= 0 } ?: 4,
                    onSelected = PlaybackSettingChangeHandler(
                        playbackStore = store,
                        options = values,
                        activity = activity,
                        kind = 5,
                    ),
                )
            }
            else -> {
                // When the stored cache length is not one of these ten values, fallback index 0
                // preselects the value 0.
                val values = listOf(0, 10, 15, 20, 25, 30, 45, 60, 90, 120)
                activity.showChoiceDialog(
                    title = "VOD / Addon rewind memory cache",
                    options = values.map { SettingsHubActivity.formatIntervalOrOff(it) },
                    selectedIndex = values.indexOfFirst { it == store.vodRewindCacheSeconds }.takeIf { it >= 0 } ?: 0,
                    onSelected = PlaybackSettingChangeHandler(
                        playbackStore = store,
                        options = values,
                        activity = activity,
                        kind = 6,
                    ),
                )
            }
        }
    }
}
