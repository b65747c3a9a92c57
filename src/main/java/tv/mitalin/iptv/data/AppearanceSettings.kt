/*
 * Reads and writes the app's appearance choices (section visibility, font sizes, clock format,
 * channel name scrolling and trimming) in one private preferences file, and applies section
 * visibility to an activity's navigation rail. Stored strings are checked against the companion's
 * allowed sets on read and on write, so an unknown value falls back to a default instead of
 * reaching callers. Several getters are aliases of one another, so different callers read the same
 * keys. Guide font size uses two keys: "epg_guide_font_size" holds the per-area choice, and
 * "guide_font_size" is read only when fontScaleFor meets "auto".
 */
package tv.mitalin.iptv.data

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateFormat
import android.view.View
import tv.mitalin.iptv.R
import tv.mitalin.iptv.util.DisplayHelper

class AppearanceSettings(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("appearance_settings", Context.MODE_PRIVATE)

    /**
     * The stored value is clamped to 0..80, so a stored 95 reads as 80 and -5 reads as 0.
     */
    fun getUiTransparency(): Int {
        return preferences.getInt("ui_transparency", 0).coerceIn(0, 80)
    }

    fun isLiveTvSectionShown(): Boolean {
        // If this flag is off but any other section is shown, Live TV is hidden.
        if (preferences.getBoolean("show_section_live_tv", true)) return true
        // Live TV stays visible when every other section is hidden
        return !(isVodSectionShown() || isAddonsSectionShown() || isServersSectionShown() || isSportsSectionShown() || isRecordingsSectionShown())
    }

    fun isVodSectionShown(): Boolean = preferences.getBoolean("show_section_vod", true)

    fun isAddonsSectionShown(): Boolean = preferences.getBoolean("show_section_addons", true)

    fun isServersSectionShown(): Boolean = preferences.getBoolean("show_section_servers", true)

    fun isSportsSectionShown(): Boolean = preferences.getBoolean("show_section_sports", true)

    fun isRecordingsSectionShown(): Boolean = preferences.getBoolean("show_section_recordings", true)

    fun isProfileShownInRail(context: Context): Boolean {
        // With the flag off, the profile entry still shows when the active parental policy denies
        // access to settings.
        if (preferences.getBoolean("show_profile_in_rail", true)) return true
        return !ParentalControl(context).activePolicy().canAccessSettings
    }

    fun isFavouritesFirst(): Boolean = preferences.getBoolean("favourites_first", false)

    fun setGroupsSort(value: Int) {
        // Only 0 or 1 is stored: 5 becomes 1 and -2 becomes 0. The getter below does not clamp
        // again.
        preferences.edit().putInt("groups_sort", value.coerceIn(0, 1)).apply()
    }

    fun getGroupsSort(): Int = preferences.getInt("groups_sort", 0)

    /** The font settings under the names the settings hub reads them by. */
    fun getGroupsFontMode(): String = getGroupsFontSize()

    fun getChannelsFontMode(): String = getChannelsFontSize()

    fun getEpgFontMode(): String = getEpgGuideFontSize()

    fun isEpgFontBold(): Boolean = isEpgGuideFontBold()

    fun isGuideFontBold(): Boolean = isEpgGuideFontBold()

    fun setGuideFontBold(bold: Boolean) { preferences.edit().putBoolean("epg_guide_font_bold", bold).apply() }

    fun fontScale(size: String): Float = fontScaleFor(size)

    /**
     * Values outside AUTO_FONT_SIZES read and write as "auto", so "huge" is stored as "auto".
     */
    var globalFontSize: String
        get() = preferences.getString("global_font_size", "auto")?.takeIf(AUTO_FONT_SIZES::contains) ?: "auto"
        set(value) { preferences.edit().putString("global_font_size", value.takeIf(AUTO_FONT_SIZES::contains) ?: "auto").apply() }

    var groupsFontSize: String
        /**
         * The JVM getter name is changed because the default getGroupsFontSize() would clash with
         * the function of that name below. The same applies to channelsFontSize.
         */
        @JvmName("groupsFontSizeValue") get() = getGroupsFontSize()
        set(value) { preferences.edit().putString("groups_font_size", value.takeIf(AUTO_FONT_SIZES::contains) ?: "auto").apply() }

    var channelsFontSize: String
        @JvmName("channelsFontSizeValue") get() = getChannelsFontSize()
        set(value) { preferences.edit().putString("channels_font_size", value.takeIf(AUTO_FONT_SIZES::contains) ?: "auto").apply() }

    var guideFontSize: String
        get() = getEpgGuideFontSize()
        /**
         * The setter is renamed to avoid a JVM clash with setGuideFontSize(String). It writes
         * "epg_guide_font_size", not the "guide_font_size" key that setGuideFontSize writes.
         */
        @JvmName("guideFontSizeAssign") set(value) { preferences.edit().putString("epg_guide_font_size", value.takeIf(AUTO_FONT_SIZES::contains) ?: "auto").apply() }

    var settingsFontSize: String
        get() = preferences.getString("settings_font_size", "auto")?.takeIf(AUTO_FONT_SIZES::contains) ?: "auto"
        set(value) { preferences.edit().putString("settings_font_size", value.takeIf(AUTO_FONT_SIZES::contains) ?: "auto").apply() }

    fun setClockAlwaysShownInPlayer(shown: Boolean) { preferences.edit().putBoolean("always_show_clock_in_player", shown).apply() }

    fun getChannelsFontSize(): String {
        return preferences.getString("channels_font_size", "auto")?.takeIf(AUTO_FONT_SIZES::contains) ?: "auto"
    }

    fun getGroupsFontSize(): String {
        return preferences.getString("groups_font_size", "auto")?.takeIf(AUTO_FONT_SIZES::contains) ?: "auto"
    }

    fun setGuideFontSize(value: String) {
        // Unlike the per-area sizes, this accepts no "auto": anything outside FONT_SIZES is stored
        // as "medium". This key is read only by fontScaleFor when the level is "auto".
        val stored = value.takeIf(FONT_SIZES::contains) ?: "medium"
        preferences.edit().putString("guide_font_size", stored).apply()
    }

    fun getGuideFontScale(): Float {
        return fontScaleFor(getEpgGuideFontSize())
    }

    fun isEpgGuideFontBold(): Boolean {
        return preferences.getBoolean("epg_guide_font_bold", false)
    }

    fun getEpgGuideFontSize(): String {
        return preferences.getString("epg_guide_font_size", "auto")?.takeIf(AUTO_FONT_SIZES::contains) ?: "auto"
    }

    fun getClockFormat(): String {
        return preferences.getString("clock_format", "system") ?: "system"
    }

    fun getClockTimeFormat(context: Context): String {
        // "system", and any other stored value, follows the device's 24-hour setting. The results
        // are date pattern strings, so 14:05 shows as "14:05" or "2:05 PM".
        return when (getClockFormat()) {
            "24h" -> "HH:mm"
            "12h" -> "h:mm a"
            else -> if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
        }
    }

    fun setClockFormat(value: String) {
        // Unknown values are stored as "system".
        val stored = if (value in setOf("system", "12h", "24h")) value else "system"
        preferences.edit().putString("clock_format", stored).apply()
    }

    fun isClockAlwaysShownInPlayer(): Boolean {
        return preferences.getBoolean("always_show_clock_in_player", false)
    }

    fun isAnimatedChannelScrolling(): Boolean {
        return preferences.getBoolean("animated_channels_scrolling", true)
    }

    fun getChannelScrollSpeed(): String {
        // Unknown stored values read as "normal", and the label below then shows "Normal".
        return preferences.getString("channel_name_scroll_speed", "normal")?.takeIf(SCROLL_SPEEDS::contains) ?: "normal"
    }

    fun getChannelScrollSpeedLabel(): String {
        return when (getChannelScrollSpeed()) {
            "off" -> "Off"
            "slow" -> "Slow"
            "fast" -> "Fast"
            "very_fast" -> "Very fast"
            else -> "Normal"
        }
    }

    fun getChannelNamePrefixes(): ArrayList<String> {
        // Returns a new ArrayList on each call, so callers can change the list without touching
        // the stored string.
        return ArrayList(DisplayHelper.parseUniqueNames(preferences.getString("channel_name_prefixes", "").orEmpty()))
    }

    fun getChannelNameSuffixes(): ArrayList<String> {
        return ArrayList(DisplayHelper.parseUniqueNames(preferences.getString("channel_name_suffixes", "").orEmpty()))
    }

    // "auto" falls back to the stored guide font size
    fun fontScaleFor(level: String): Float {
        // For example, "auto" with "guide_font_size" set to "large" gives 1.14. "medium", or any
        // unknown level, gives 1.0.
        return when (if (level == "auto") preferences.getString("guide_font_size", "medium") ?: "medium" else level) {
            "small" -> 0.88f
            "large" -> 1.14f
            "extra_large" -> 1.26f
            else -> 1.0f
        }
    }

    /**
     * Each section shows if its flag allows it or the activity is that section's own screen,
     * matched by simple class name, so the current screen's entry stays visible even when hidden
     * in settings.
     */
    fun applyNavigationVisibility(activity: Activity) {
        val className = activity.javaClass.simpleName
        setViewVisible(R.id.section_tv, activity, isLiveTvSectionShown() || className == "TvHomeActivity")
        setViewVisible(R.id.section_vod, activity, isVodSectionShown() || className == "VodBrowseActivity" || className == "SeriesBrowseActivity")
        setViewVisible(R.id.section_addons, activity, isAddonsSectionShown() || className == "AddonsBrowseActivity")
        setViewVisible(R.id.section_servers, activity, isServersSectionShown() || className == "ServersBrowseActivity")
        setViewVisible(R.id.section_sports, activity, isSportsSectionShown() || className == "SportsHubActivity")
        setViewVisible(R.id.section_recordings, activity, isRecordingsSectionShown() || className == "RecordingsActivity")
        val profileVisible = isProfileShownInRail(activity)
        setViewVisible(R.id.section_profile, activity, profileVisible)
        // This must run after the profile visibility is set, because it reads that view's state.
        // If profile is gone or not focusable, pressing down on settings keeps focus on settings.
        activity.findViewById<View>(R.id.section_settings)?.let { settings ->
            settings.nextFocusDownId = activity.findViewById<View>(R.id.section_profile)
                ?.takeIf { it.visibility == View.VISIBLE && it.isFocusable }?.id
                ?: R.id.section_settings
        }
    }

    companion object {
        /**
         * A view is hidden as GONE and also made unfocusable, so D-pad navigation skips it. An id
         * with no view in the layout is ignored.
         */
        fun setViewVisible(id: Int, activity: Activity, visible: Boolean) {
            activity.findViewById<View>(id)?.let {
                it.visibility = if (visible) View.VISIBLE else View.GONE
                it.isFocusable = visible
            }
        }

        /**
         * This set has no "auto"; it is used only for the value fontScaleFor falls back to.
         */
        val FONT_SIZES = setOf("small", "medium", "large", "extra_large")

        /** The font sizes the settings offer, "auto" first. */
        val fontSizeOptions = listOf("auto", "small", "medium", "large", "extra_large")
        val AUTO_FONT_SIZES = setOf("auto", "small", "medium", "large", "extra_large")
        val AUTO_SIZE_OPTIONS = setOf("auto", "small", "medium", "large")
        val SCROLL_SPEEDS = setOf("off", "slow", "normal", "fast", "very_fast")
    }
}
