package tv.mitalin.iptv.ui.settings

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonParser
import app.epg2.MultiActionReceiver
import app.settings.SettingsTab
import app.settings.StartupPlaylist
import j.k
import app.ui.AppearanceHelper
import app.tracking.ActionLambda2
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.util.AccountPrefs

/**
 * Settings screen host; showAppearanceSettings rebuilds the whole appearance page from stored
 * preferences each time it is called.
 */
class SettingsHubActivity : k() {

    var dirty = false
    var titleView: TextView? = null
    lateinit var subtitleView: TextView
    lateinit var appSettings: ActionLambda2
    var dedupView: TextView? = null
    lateinit var appearanceSettings: AppearanceSettings
    lateinit var playbackSettings: PlaybackSettingsStore
    lateinit var prefsManager: AccountPrefs
    var currentSection = "general"
    var playlists: List<StartupPlaylist> = emptyList()
    val selectedKeys = LinkedHashSet<String>()
    val cachedStatuses = LinkedHashMap<String, Any>()
    val refreshTask = MultiActionReceiver(2, this)
    /**
     * Created on first use; callbacks posted to it run on the main thread.
     */
    val lazyHelper by lazy { Handler(Looper.getMainLooper()) }

    /**
     * focusKey is the row key (such as "appearance:theme") that should get focus once the page is
     * rebuilt.
     */
    fun showAppearanceSettings(focusKey: String?) {
        currentSection = "appearance"
        showPage(SettingsTab.APPEARANCE, "Appearance")
        val layout = createPageLayout()

        // ── Theme & Styling ─────────────────────────────────────────────────────
        val currentConfig = AppearanceHelper.loadAppearance(this)
        // Read once for the theme rows; locked settings render their rows disabled.
        val locked = isSettingsLocked()
        addSettingRow(layout, "appearance:theme", "Theme", currentConfig.theme.label, flag = !locked) {
            showThemeChooser(currentConfig)
        }
        addSettingRow(layout, "appearance:design_style", "Design", currentConfig.style.label, flag = !locked) {
            showDesignStyleChooser(currentConfig)
        }
        addSettingRow(layout, "appearance:logo_background", "Channel logo background", currentConfig.logos.label, flag = !locked) {
            showLogoBackgroundChooser(currentConfig)
        }

        // ── Logos ───────────────────────────────────────────────────────────────
        addSectionHeader(layout, "Logos")

        // A missing key becomes "", so a fresh install skips parsing and shows the "Add GitHub
        // repos..." hint.
        val rawJson = applicationContext.getSharedPreferences("external_logo_sources", MODE_PRIVATE)
            .getString("sources_json", null) ?: ""

        var externalSources: List<ExternalLogoSource> = emptyList()
        if (!rawJson.isBlank()) {
            // Malformed JSON is swallowed here, and a non-array value is ignored, so both show as
            // zero sources instead of failing the page.
            val element = runCatching { JsonParser.parseString(rawJson) }.getOrNull()
            if (element != null && element.isJsonArray) {
                externalSources = IptvSettings.parseExternalLogoSources(element.asJsonArray)
            }
        }

        // For example, three parsed sources give "3 sources configured", while a single one shows
        // its name.
        val sourceLogoValue = when (externalSources.size) {
            0 -> "Add GitHub repos, JSON manifests, or logo URLs"
            1 -> "1 source (${externalSources[0].sourceName})"
            else -> "${externalSources.size} sources configured"
        }
        addSettingRow(layout, "appearance:external_logo_sources", "External logo sources", sourceLogoValue, flag = !isSettingsLocked()) {
            showExternalLogoSources()
        }

        // An empty URI means no folder was picked; it is still passed to the chooser so it can
        // start from the current selection.
        val locationTreeUri = getSharedPreferences("local_logos", MODE_PRIVATE).getString("logo_folder_tree_uri", "") ?: ""
        addSettingRow(layout, "appearance:logos_folder", "Logos folder", if (locationTreeUri.isBlank()) "Not selected" else locationTreeUri, flag = !isSettingsLocked()) {
            chooseLogosFolder(locationTreeUri)
        }
        addToggleRow(layout, "appearance:logos_inexact", "Inexact logo-file matching", getSharedPreferences("local_logos", MODE_PRIVATE).getBoolean("logo_inexact_matching", false), !isSettingsLocked()) {
            updateLogoMatchingMode(it)
        }
        addSettingRow(layout, "appearance:logos_clear", "Clear logos cache", "Frees cached channel-logo images", flag = !isSettingsLocked()) { clearLogosCache() }
        addToggleRow(layout, "appearance:disable_guide_logos", "Disable guide logos", appearanceSettings.preferences.getBoolean("disable_guide_logos", false), !isSettingsLocked()) { changeLogoMode(it) }

        // ── Navigation & sidebar ────────────────────────────────────────────────
        addSectionHeader(layout, "Navigation & sidebar")
        val visibleSections = mutableListOf<String>()
        if (appearanceSettings.isLiveTvSectionShown()) visibleSections.add("Live TV")
        if (appearanceSettings.isVodSectionShown()) visibleSections.add("VOD")
        if (appearanceSettings.isAddonsSectionShown()) visibleSections.add("Add-ons")
        if (appearanceSettings.isServersSectionShown()) visibleSections.add("Servers")
        if (appearanceSettings.isSportsSectionShown()) visibleSections.add("Sports")
        if (appearanceSettings.isRecordingsSectionShown()) visibleSections.add("Recordings")
        // Six is the number of sections checked above, so only all six visible gives "All sections
        // shown"; with none visible the summary is an empty string.
        addSettingRow(layout, "appearance:sidebar_sections", "Sidebar sections", if (visibleSections.size >= 6) "All sections shown" else visibleSections.joinToString(", ")) { showSidebarSectionChooser() }

        // ── Groups ──────────────────────────────────────────────────────────────
        addSectionHeader(layout, "Groups")
        // Only a stored value of 1 means by name; every other value is shown as playlist order.
        addSettingRow(layout, "appearance:group_sort", "Groups sorting", if (appearanceSettings.getGroupsSort() == 1) "By name" else "By order in playlist", flag = !isSettingsLocked()) { showGroupSortChooser() }
        addToggleRow(layout, "appearance:show_all_playlists", "Show all playlists category", appearanceSettings.preferences.getBoolean("show_all_playlists", true), !isSettingsLocked()) { changeGroupVisibility("show_all_playlists", it) }
        addToggleRow(layout, "appearance:show_favourites", "Show favourites category", appearanceSettings.preferences.getBoolean("show_favourites", true), !isSettingsLocked()) { changeGroupVisibility("show_favourites", it) }
        addToggleRow(layout, "appearance:show_recent", "Show recent category", appearanceSettings.preferences.getBoolean("show_recent", true), !isSettingsLocked()) { changeGroupVisibility("show_recent", it) }
        addToggleRow(layout, "appearance:show_all_channels", "Show all channels category", appearanceSettings.preferences.getBoolean("show_all_channels", false), false) { changeGroupVisibility("show_all_channels", it) }
        addToggleRow(layout, "appearance:highlight_group", "Highlight current group", appearanceSettings.preferences.getBoolean("highlight_current_group", false), !isSettingsLocked()) { changeGroupHighlight(it) }

        // ── TV guide ────────────────────────────────────────────────────────────
        addSectionHeader(layout, "TV guide")
        addSettingRow(layout, "appearance:channel_sort", "Channels sorting", if (appearanceSettings.preferences.getInt("channels_sort", 0) == 1) "By name" else "Playlist order", flag = !isSettingsLocked()) { showChannelSortChooser() }
        addToggleRow(layout, "appearance:favourites_first", "Show favourite channels first", appearanceSettings.isFavouritesFirst(), !isSettingsLocked()) { changeFavouritesOrder(it) }
        addSettingRow(layout, "appearance:channel_dedup", "Channel de-duplication", getDedupLabel()) { showDedupChooser() }
        addSettingRow(layout, "appearance:reset_watch_time", "Reset watch time", "Clears the Recent-channels history", flag = !isSettingsLocked()) { resetWatchTime() }
        addToggleRow(layout, "appearance:preview_autoplay", "Autoplay channels", appearanceSettings.preferences.getBoolean("autoplay_channels", true), !isSettingsLocked()) { changeAutoplayState(it) }

        // ── Channel names ───────────────────────────────────────────────────────
        addSectionHeader(layout, "Channel names")
        addSettingRow(layout, "appearance:prefixes", "Prefixes to remove", describeRuleCount(appearanceSettings.getChannelNamePrefixes()), flag = !isSettingsLocked()) { chooseChannelNamePrefixes() }
        addSettingRow(layout, "appearance:suffixes", "Suffixes to remove", describeRuleCount(appearanceSettings.getChannelNameSuffixes()), flag = !isSettingsLocked()) { chooseChannelNameSuffixes() }
        addToggleRow(layout, "appearance:channel_numbers", "Show channel numbers", appearanceSettings.preferences.getBoolean("show_channel_numbers", true), !isSettingsLocked()) { changeChannelNumbersVisibility(it) }
        addToggleRow(layout, "appearance:channel_names", "Show channel names", appearanceSettings.preferences.getBoolean("show_channel_names", true), !isSettingsLocked()) { changeChannelNamesVisibility(it) }

        // The scroll speed row is only enabled while channel names are shown
        val showChannelNames = appearanceSettings.preferences.getBoolean("show_channel_names", true)
        // When names are hidden the row stays visible but disabled, and the suffix explains why,
        // for example "Normal · Show channel names is off".
        val scrollSpeedLabel = if (showChannelNames) appearanceSettings.getChannelScrollSpeedLabel()
            else appearanceSettings.getChannelScrollSpeedLabel() + " · Show channel names is off"
        addSettingRow(layout, "appearance:channel_name_scroll_speed", "Channel name scroll speed", scrollSpeedLabel, showChannelNames, false) {
            adjustChannelNameScrollSpeed()
        }

        addToggleRow(layout, "appearance:catchup_icon", "Show catch-up icon", appearanceSettings.preferences.getBoolean("show_catchup_icon", true), !isSettingsLocked()) { changeCatchupIconVisibility(it) }
        addToggleRow(layout, "appearance:highlight_channel", "Highlight current channel", appearanceSettings.preferences.getBoolean("highlight_current_channel", false), !isSettingsLocked()) { changeChannelHighlight(it) }
        addToggleRow(layout, "appearance:animated_channels", "Animated channel scrolling", appearanceSettings.isAnimatedChannelScrolling(), !isSettingsLocked()) { changeChannelAnimations(it) }

        // ── Player ──────────────────────────────────────────────────────────────
        addSectionHeader(layout, "Player")
        addToggleRow(layout, "appearance:player_history", "History / recent channels", appearanceSettings.preferences.getBoolean("show_recent_in_player", true), !isSettingsLocked()) { changeRecentInPlayer(it) }
        addSettingRow(layout, "appearance:player_clock", "Clock", getClockModeLabel(), flag = !isSettingsLocked()) { showClockModeChooser() }
        addToggleRow(layout, "appearance:player_always_clock", "Always show clock in player", appearanceSettings.isClockAlwaysShownInPlayer(), false) { changeClockInPlayer(it) }
        addSettingRow(layout, "appearance:player_panels_timeout", "Panels timeout", formatDelayLabel(), flag = !isSettingsLocked()) { showPanelTimeoutChooser() }
        addToggleRow(layout, "appearance:player_black_switch", "Show black screen when switching channels", playbackSettings.preferences.getBoolean("show_black_on_switch", false), !isSettingsLocked()) { changeShowBlackOnSwitch(it) }
        addToggleRow(layout, "appearance:player_channel_zap_popup", "Show channel name pop-up when zapping", appearanceSettings.preferences.getBoolean("show_channel_zap_popup", true), false) { changeChannelZapPopup(it) }

        // The overlay option only applies on TV devices
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // && binds tighter than ||, so this holds either when the current UI mode is television or
        // when the device reports leanback or television support.
        if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.let {
                it.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    it.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            }
        ) {
            addToggleRow(layout, "appearance:player_transport_first_overlay", "Player controls first in fullscreen overlay", appearanceSettings.preferences.getBoolean("default_overlay_transport_controls", false), false) { changeOverlayTransportDefault(it) }
            // Explanatory note under the toggle; a null title means no secondary line is added.
            addTextRow(layout, "When enabled, OK opens the timeline and player controls (with the Live TV button); press Down for Guide, History, Settings and Recent channels.", null)
        }

        // ── Interface ───────────────────────────────────────────────────────────
        addSectionHeader(layout, "Interface")

        val addonPrefs = AddonLayoutStore(this)

        val appLanguages = listOf(
            "System default" to "system",
            "English" to "en",
            "Spanish" to "es",
            "French" to "fr",
            "German" to "de",
            "Italian" to "it",
            "Portuguese" to "pt",
            "Russian" to "ru",
            "Arabic" to "ar",
            "Hindi" to "hi",
            "Chinese" to "zh",
            "Japanese" to "ja",
            "Korean" to "ko",
            "Dutch" to "nl",
            "Turkish" to "tr",
            "Polish" to "pl",
            "Swedish" to "sv",
            "Norwegian" to "no",
            "Danish" to "da",
            "Finnish" to "fi"
        )

        addSettingRow(layout, "appearance:language", "Language", getLanguageLabel(appLanguages, addonPrefs)) {
            showLanguageChooser(appLanguages, addonPrefs)
        }

        // A null or unrecognised stored size falls back to "Medium", matching the default.
        val sizeSummary = when (appearanceSettings.preferences.getString("guide_font_size", "medium") ?: "medium") {
            "small" -> "Small"
            "large" -> "Large"
            "extra_large" -> "Extra large"
            else -> "Medium"
        }

        // A section counts as customised when its font mode is not "auto" or its bold setting differs from the default
        val sectionStates = listOf(
            appearanceSettings.getGroupsFontMode() != "auto" || appearanceSettings.preferences.getBoolean("groups_font_bold", false),
            appearanceSettings.getChannelsFontMode() != "auto" || !appearanceSettings.preferences.getBoolean("channels_font_bold", true),
            appearanceSettings.getEpgFontMode() != "auto" || appearanceSettings.isEpgFontBold(),
            appearanceSettings.preferences.getBoolean("apply_fonts_to_settings", false)
        )
        // Number of true entries, from 0 to 4.
        val customizedType = sectionStates.count { it }

        // For example, with a large global size and two customised sections the summary reads
        // "Global: Large • 2 custom sections"; with exactly one the plural "s" is dropped.
        val customSizeSuffix = if (customizedType == 0) {
            "Global: $sizeSummary (Default section styles)"
        } else {
            "Global: $sizeSummary • $customizedType custom section" + if (customizedType != 1) "s" else ""
        }

        addSettingRow(layout, "appearance:font_size", "Fonts & text", customSizeSuffix, flag = !isSettingsLocked()) { showFontAndSizingChooser() }
        addSettingRow(layout, "appearance:transparency", "User-interface transparency", getTransparencyLabel(), flag = !isSettingsLocked()) { showTransparencyChooser() }

        // Runs last so the rows carrying the focus key already exist.
        restoreFocus(focusKey)
    }

    /**
     * Non-focusable text row. The text parameter is the main line and title is the smaller line
     * below it. The main TextView is returned so the caller can update it later. fade dims both
     * lines.
     */
    fun addTextRow(
        container: LinearLayout,
        text: String,
        title: String?,
        fade: Boolean = false
    ): TextView {
        val fontScale = getFontScale()
        val boldEnabled = isBoldFontEnabled()

        val rowWrapper = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Not focusable or clickable, so D-pad navigation skips informational rows.
            isFocusable = false
            isClickable = false
            setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10))
        }

        val titleView = TextView(this).apply {
            this.text = AppUiTranslator.translateText(this@SettingsHubActivity, text)
            setTextColor(if (fade) Color.parseColor("#8A94A6") else Color.parseColor("#B0BCCB"))
            textSize = 13.5f * fontScale
            if (boldEnabled) {
                typeface = Typeface.DEFAULT_BOLD
            }
        }
        rowWrapper.addView(titleView)

        if (title != null) {
            rowWrapper.addView(TextView(this).apply {
                this.text = AppUiTranslator.translateText(this@SettingsHubActivity, title)
                setTextColor(if (fade) Color.parseColor("#6E7A8C") else Color.parseColor("#8A94A6"))
                textSize = fontScale * 11.5f
                setPadding(0, dpToPx(3), 0, 0)
            })
        }

        container.addView(rowWrapper, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        return titleView
    }

    /**
     * Builds the startup-group dialog. Entry 0 is "Default", entry 1 is "First available Live TV
     * group", and playlists start at entry 2.
     */
    fun showGroupPicker(list: List<StartupPlaylist>, selected: Int?) {
        val currentGroupId = prefsManager.getStartupLiveGroup()
        // -1 when no playlist contains the saved startup group.
        val playlistIndex = list.indexOfFirst { playlist ->
            playlist.groups.any { it.id == currentGroupId }
        }

        // The two fixed entries come before the playlists
        val currentPlaylistIndex = when {
            // An explicit selection takes precedence over the saved group. Both are playlist
            // positions shifted by the two fixed entries, so playlist 0 becomes entry 2.
            selected != null -> selected + 2
            playlistIndex >= 0 -> playlistIndex + 2
            // The saved value "first" maps to the fixed "First available" entry; anything else
            // that matches no playlist selects "Default".
            currentGroupId == "first" -> 1
            else -> 0
        }

        val headers = listOf("Default", "First available Live TV group")
        val choices = headers + list.map { it.label }

        // index is a dialog position, so the two fixed entries precede the playlists in what
        // selectGroup receives. The lambda before it reopens the startup settings page.
        showChoiceDialog("Choose a playlist", choices, currentPlaylistIndex, { showStartupSettings() }) { index ->
            selectGroup(list, index)
        }
    }
}
