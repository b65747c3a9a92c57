/*
 * Applies a choice from a playback settings list. The kind selects which of seven stored values is
 * written, and the option at the chosen index becomes the new value. Every branch follows the same
 * order: store the value, call onSettingsChanged, look up the row by its key in navViewsByKey,
 * then write the new label into the TextView kept under the row's value tag. Subtitle size and
 * offset are shown as percentages, colours by their option label, and the two VOD durations
 * through SettingsHubActivity's interval formatters.
 */
package app.settings

import android.widget.TextView
import app.player.ColorOption
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * For kinds 2, 3 and 4, options must hold ColorOption items; for every other kind it must hold
 * Number items, or the cast throws ClassCastException. selectionIndex must be a valid index into
 * options.
 */
class PlaybackSettingChangeHandler(
    private val playbackStore: AddonPlaybackStore,
    private val options: List<Any>,
    private val activity: SettingsHubActivity,
    private val kind: Int
): (Int) -> Unit {

    // Each row keeps its subtitle TextView as a view tag; it is updated after the setting is stored
    override fun invoke(selectionIndex: Int) {
        when (kind) {
            0 -> {
                val index = selectionIndex
                // Number.toInt truncates, so an option of 1.5 would be stored as 1, while an
                // option of 80 is stored as 80 and shown as "80%".
                val opt = options.get(index) as Number
                val selected = opt.toInt()
                playbackStore.subtitleSize = selected

                // By the time onSettingsChanged runs, the store already holds the new value.
                activity.onSettingsChanged()
                run {
                    val id = "playback:sub_size"
                    val newValue = "${selected}%"

                    // If the row is missing or its tag is not a TextView, the label stays as it
                    // was, but the stored setting is kept either way.
                    val row = activity.navViewsByKey.get(id)
                    if (row != null) {
                        val tag = row.getTag(R.fraction.row_value_tag)
                        if (tag is TextView) {
                            tag.setText(newValue)
                        }
                    }
                }
            }
            1 -> {
                val index = selectionIndex
                val opt = options.get(index) as Number
                val selected = opt.toInt()
                // The offset uses the same percent label as the size, so 10 is shown as "10%".
                playbackStore.subtitleVerticalOffset = selected

                activity.onSettingsChanged()
                run {
                    val id = "playback:sub_offset"
                    val newValue = "${selected}%"

                    val row = activity.navViewsByKey.get(id)
                    if (row != null) {
                        val tag = row.getTag(R.fraction.row_value_tag)
                        if (tag is TextView) {
                            tag.setText(newValue)
                        }
                    }
                }
            }
            2 -> {
                val index = selectionIndex
                // Colour kinds store ColorOption.color as it is, with no conversion.
                val opt = options.get(index) as ColorOption
                val selected = opt.color
                playbackStore.subtitleTextColor = selected

                activity.onSettingsChanged()
                run {
                    val id = "playback:sub_text_color"
                    // The label comes from the same option whose color was just stored, so the
                    // text and the value match.
                    val newValue = (options.get(index) as ColorOption).label

                    val row = activity.navViewsByKey.get(id)
                    if (row != null) {
                        val tag = row.getTag(R.fraction.row_value_tag)
                        if (tag is TextView) {
                            tag.setText(newValue)
                        }
                    }
                }
            }
            3 -> {
                val index = selectionIndex
                val opt = options.get(index) as ColorOption
                val selected = opt.color
                playbackStore.subtitleBackgroundColor = selected

                activity.onSettingsChanged()
                run {
                    val id = "playback:sub_bg_color"
                    val newValue = (options.get(index) as ColorOption).label

                    val row = activity.navViewsByKey.get(id)
                    if (row != null) {
                        val tag = row.getTag(R.fraction.row_value_tag)
                        if (tag is TextView) {
                            tag.setText(newValue)
                        }
                    }
                }
            }
            4 -> {
                val index = selectionIndex
                val opt = options.get(index) as ColorOption
                val selected = opt.color
                playbackStore.subtitleOutlineColor = selected

                activity.onSettingsChanged()
                run {
                    val id = "playback:sub_outline_color"
                    val newValue = (options.get(index) as ColorOption).label

                    val row = activity.navViewsByKey.get(id)
                    if (row != null) {
                        val tag = row.getTag(R.fraction.row_value_tag)
                        if (tag is TextView) {
                            tag.setText(newValue)
                        }
                    }
                }
            }
            5 -> {
                val index = selectionIndex
                val opt = options.get(index) as Number
                val selected = opt.toInt()
                playbackStore.vodLookaheadSeconds = selected

                activity.onSettingsChanged()
                run {
                    val id = "playback:vod_lookahead"
                    // The lookahead label comes from formatIntervalWithNinetyOptionDefault, given
                    // the same whole number that was just stored.
                    val newValue = SettingsHubActivity.formatIntervalWithNinetyOptionDefault((options.get(index) as Number).toInt())

                    val row = activity.navViewsByKey.get(id)
                    if (row != null) {
                        val tag = row.getTag(R.fraction.row_value_tag)
                        if (tag is TextView) {
                            tag.setText(newValue)
                        }
                    }
                }
            }
            else -> {
                val index = selectionIndex
                val opt = options.get(index) as Number
                val selected = opt.toInt()
                playbackStore.vodRewindCacheSeconds = selected

                activity.onSettingsChanged()
                run {
                    val id = "playback:vod_rewind_cache"
                    // The label uses formatIntervalOrOff, applied to the same whole number of
                    // seconds that was stored.
                    val newValue = SettingsHubActivity.formatIntervalOrOff((options.get(index) as Number).toInt())

                    val row = activity.navViewsByKey.get(id)
                    if (row != null) {
                        val tag = row.getTag(R.fraction.row_value_tag)
                        if (tag is TextView) {
                            tag.setText(newValue)
                        }
                    }
                }
            }
        }
    }

}
