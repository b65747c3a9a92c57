/*
 * Writes one settings change to AppearanceSettings' preferences, choosing the target by a numeric
 * id fixed at construction. Most ids store the value as a boolean under their own key. Some ids
 * convert a string, clamp a number or hand off to an AppearanceSettings setter. Prefix and suffix
 * lists are written only when they differ from the current ones. The value is cast to the type
 * each id expects, so a value of the wrong type throws ClassCastException. An id outside 0..26
 * falls to the else branch and sets highlight_current_group.
 */
package tv.mitalin.iptv.data

import androidx.core.content.edit
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Implementing Function1 lets an instance be passed wherever a (Any?) -> Unit callback is
 * expected.
 */
class SettingsChangeListener(
    private val id: Int,
    private val owner: AppearanceSettings,
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (id) {
            0 -> owner.preferences.edit { putBoolean("highlight_current_channel", value as Boolean) }
            1 -> owner.preferences.edit { putBoolean("autoplay_channels", value as Boolean) }
            2 -> owner.preferences.edit { putBoolean("animated_channels_scrolling", value as Boolean) }
            // "name" stores 1 and any other string stores 0.
            3 -> owner.preferences.edit { putInt("channels_sort", (if (value as String == "name") 1 else 0).coerceIn(0, 1)) }
            4 -> owner.setGroupsSort(if (value as String == "name") 1 else 0)
            // A null from buildSummaryText means the parsed list equals the current prefixes, so
            // nothing is written.
            5 -> buildSummaryText(value as String, owner.getChannelNamePrefixes())?.let {
                owner.preferences.edit { putString("channel_name_prefixes", it) }
            }
            6 -> buildSummaryText(value as String, owner.getChannelNameSuffixes())?.let {
                owner.preferences.edit { putString("channel_name_suffixes", it) }
            }
            7 -> owner.preferences.edit { putBoolean("show_search_history", value as Boolean) }
            8 -> owner.preferences.edit { putBoolean("show_favourites", value as Boolean) }
            9 -> owner.preferences.edit { putBoolean("prefer_voice_search", value as Boolean) }
            10 -> owner.setClockFormat(value as String)
            11 -> owner.preferences.edit { putBoolean("always_show_clock_in_player", value as Boolean) }
            12 -> owner.setGuideFontSize(value as String)
            // Number accepts both integer and floating values; toInt truncates first, so 42.9
            // stores 42 and 95 is clamped to 80.
            13 -> owner.preferences.edit { putInt("ui_transparency", (value as Number).toInt().coerceIn(0, 80)) }
            14 -> owner.preferences.edit { putBoolean("show_section_live_tv", value as Boolean) }
            15 -> owner.preferences.edit { putBoolean("show_section_vod", value as Boolean) }
            16 -> owner.preferences.edit { putBoolean("show_section_addons", value as Boolean) }
            17 -> owner.preferences.edit { putBoolean("show_section_servers", value as Boolean) }
            18 -> owner.preferences.edit { putBoolean("show_section_sports", value as Boolean) }
            19 -> owner.preferences.edit { putBoolean("show_recent", value as Boolean) }
            20 -> owner.preferences.edit { putBoolean("show_section_recordings", value as Boolean) }
            21 -> owner.preferences.edit { putBoolean("show_all_channels", value as Boolean) }
            22 -> owner.preferences.edit { putBoolean("show_all_playlists", value as Boolean) }
            23 -> owner.preferences.edit { putBoolean("show_channel_numbers", value as Boolean) }
            24 -> owner.preferences.edit { putBoolean("show_channel_names", value as Boolean) }
            25 -> owner.preferences.edit { putBoolean("show_catchup_icon", value as Boolean) }
            26 -> owner.preferences.edit { putBoolean("favourites_first", value as Boolean) }
            else -> owner.preferences.edit { putBoolean("highlight_current_group", value as Boolean) }
        }
    }
}

/**
 * The entered names, split on commas and new lines, trimmed and without case-blind repeats, joined
 * with commas; null when they equal the [current] list, so nothing is written.
 */
private fun buildSummaryText(text: String, current: List<String>): String? {
    val names = DisplayHelper.parseUniqueNames(text)
    // List equality counts order, so the same names in a new order are still written.
    if (names == current) return null
    return names.joinToString(",")
}
