/*
 * Runs one callback type for the whole add-on settings screen, with the constructor index choosing
 * what it does. Builder indices take a section's LinearLayout and add toggle, choice, action or
 * note rows to it through the activity. Each row gets a new SettingsToggleCallback or
 * AddonSettingsAction whose index names the work that row will later do. Setter indices take the
 * row's new Boolean or String and store it on activity.layout or activity.playback; the appearance
 * setters then reapply styling and rebuild the visible section. A row is wired by pairing a
 * builder index with the setter index it passes on, so both numbers must change together.
 */
package app.addon.ui

import android.widget.LinearLayout
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

/**
 * Shared callback for the add-on settings screen: [index] selects which section it builds
 * or which setting it writes back to the activity's stores.
 */
internal class SettingsToggleCallback(private val activity: AddonSettingsActivity, private val index: Int) : Function1<Any?, Any?> {
    /**
     * Casts value according to index. A caller must pass a LinearLayout for the builder indices
     * (3, 7, 12, 13, 14, 18, 21, 22, 23, 25), a String for 15, 19 and 20, and a Boolean for every
     * other index. A value of the wrong type throws ClassCastException before anything is written.
     * For example, the toggle built by index 3 with callback index 0 later calls invoke(true),
     * which stores true in fastHorizontalNavigationEnabled.
     */
    override fun invoke(value: Any?): Any? {
        // The result is Unit for every index, so rows get no value back from the callback.
        val it = Unit
        // Every branch reads the argument through this name, whether it holds a page, a flag or an
        // id string.
        val rootView = value
        // Indices have no symbolic names, so each branch number must stay in step with the literal
        // numbers passed to the constructors in the builder branches below.
        when (index) {
            0 -> {
                // Plain toggle setters write straight to the layout store and refresh nothing; the
                // row's own switch state is the only visible change.
                val enabled = rootView as Boolean
                activity.layout.fastHorizontalNavigationEnabled = enabled
            }
            1 -> {
                val enabled = rootView as Boolean
                activity.layout.smoothBringIntoViewEnabled = enabled
            }
            2 -> {
                val enabled = rootView as Boolean
                // Only the flag is stored here. This branch itself triggers no restart, redraw or
                // change to image decoding.
                activity.layout.rgb565Enabled = enabled
            }
            3 -> {
                val page = rootView as LinearLayout
                // The performance section adds three toggles wired to setter indices 0, 1 and 2.
                // Each row reads its initial state from layout when it is built, so a rebuilt page
                // shows the stored values.
                activity.addToggleRow(page,
                    "av:fast_nav",
                    "Fast Horizontal Navigation",
                    "Increase D-pad repeat speed in rows while keeping repeat throttling enabled.",
                    activity.layout.fastHorizontalNavigationEnabled,
                    SettingsToggleCallback(activity, 0),
                )
                activity.addToggleRow(page,
                    "av:smooth_scroll",
                    "Smooth Focus Scrolling",
                    "Use custom global focus scroll animation and positioning.",
                    activity.layout.smoothBringIntoViewEnabled,
                    SettingsToggleCallback(activity, 1),
                )
                activity.addToggleRow(page,
                    "av:rgb565",
                    "RGB565 image decoding",
                    "Use lower-memory 16-bit color for eligible opaque images. Changing this restarts the app.",
                    activity.layout.rgb565Enabled,
                    SettingsToggleCallback(activity, 2),
                )
            }
            4 -> {
                val enabled = rootView as Boolean
                activity.layout.startupSplashEnabled = enabled
            }
            5 -> {
                val enabled = rootView as Boolean
                activity.layout.rememberLastProfileEnabled = enabled
            }
            6 -> {
                val enabled = rootView as Boolean
                activity.layout.confirmExitEnabled = enabled
            }
            7 -> {
                // The startup section pairs its three toggles with setter indices 4, 5 and 6, in
                // the order the rows appear.
                val page = rootView as LinearLayout
                val addonsActivity = activity
                addonsActivity.addToggleRow(page = page,
                    tag = "av:splash",
                    title = "Startup Splash",
                    hint = "Show logo and loading indicator after selecting a profile.",
                    initial = addonsActivity.layout.startupSplashEnabled,
                    onToggled = SettingsToggleCallback(addonsActivity, 4),
                )
                addonsActivity.addToggleRow(page = page,
                    tag = "av:remember_profile",
                    title = "Remember Last Profile",
                    hint = "Remember last selected profile at startup.",
                    initial = addonsActivity.layout.rememberLastProfileEnabled,
                    onToggled = SettingsToggleCallback(addonsActivity, 5),
                )
                addonsActivity.addToggleRow(page = page,
                    tag = "av:confirm_exit",
                    title = "Full exit on close",
                    hint = "Fully terminate the app and free memory when exiting. Requires pressing back twice to confirm.",
                    initial = addonsActivity.layout.confirmExitEnabled,
                    onToggled = SettingsToggleCallback(addonsActivity, 6),
                )
            }
            8 -> {
                val enabled = rootView as Boolean
                activity.layout.sentryReportsEnabled = enabled
            }
            9 -> {
                val enabled = rootView as Boolean
                activity.layout.playbackIssueReportsEnabled = enabled
            }
            10 -> {
                val enabled = rootView as Boolean
                activity.layout.playerStatsHudEnabled = enabled
            }
            11 -> {
                val enabled = rootView as Boolean
                // Unlike the other toggles, this one writes to the playback store rather than to
                // layout.
                activity.playback.showDiagnosticsOverlay = enabled
            }
            12 -> {
                // In the diagnostics section, indices 8 to 10 write layout flags and index 11
                // writes playback. Each row's initial value is read from the same store its setter
                // writes.
                val page = rootView as LinearLayout
                val addonsActivity = activity
                addonsActivity.addToggleRow(page = page,
                    tag = "av:sentry",
                    title = "Crash reports",
                    hint = "Save crash reports locally (filesDir/crash_reports). Nothing is sent off the device.",
                    initial = addonsActivity.layout.sentryReportsEnabled,
                    onToggled = SettingsToggleCallback(addonsActivity, 8),
                )
                addonsActivity.addToggleRow(page = page,
                    tag = "av:issue_reports",
                    title = "Playback issue reports",
                    hint = "Show a report option in the player's error toasts so failures can be recorded locally.",
                    initial = addonsActivity.layout.playbackIssueReportsEnabled,
                    onToggled = SettingsToggleCallback(addonsActivity, 9),
                )
                addonsActivity.addToggleRow(page = page,
                    tag = "av:stats_hud",
                    title = "Playback stats overlay",
                    hint = "Show live buffer, bitrate, resolution, memory and device readings over the video during playback.",
                    initial = addonsActivity.layout.playerStatsHudEnabled,
                    onToggled = SettingsToggleCallback(addonsActivity, 10),
                )
                addonsActivity.addToggleRow(page = page,
                    tag = "av:diagnostics",
                    title = "On-screen Diagnostics",
                    hint = "Show playback statistics over the video.",
                    initial = addonsActivity.playback.showDiagnosticsOverlay,
                    onToggled = SettingsToggleCallback(addonsActivity, 11),
                )
            }
            13 -> {
                // Maintenance rows are actions rather than stored values, so they route to
                // AddonSettingsAction indices 0 and 1 instead of to a setter branch in this class.
                val page = rootView as LinearLayout
                activity.addAction(page,
                    "av:clear_cw",
                    "Clear Continue Watching Cache",
                    "Remove all add-on continue-watching entries (progress, thumbnails, metadata) from this device.",
                    onAction = AddonSettingsAction(activity, 0),
                )
                activity.addAction(page,
                    "av:clear_vod",
                    "Clear VOD Cache",
                    "Delete cached progressive-playback bytes and re-download on the next play.",
                    onAction = AddonSettingsAction(activity, 1),
                )
            }
            14 -> {
                // The reset row routes to AddonSettingsAction index 2, and this branch stores
                // nothing itself.
                val page = rootView as LinearLayout
                activity.addAction(page,
                    "av:reset",
                    "Reset to Defaults",
                    "Restore every add-on setting to its default.",
                    onAction = AddonSettingsAction(activity, 2),
                )
            }
            15 -> {
                val themeId = rootView as String
                // Theme, font and AMOLED setters reapply AddonAppearance to the content root
                // before rebuilding. This way the rows recreated by the rebuild pick up the new
                // colours or font.
                activity.layout.colorTheme = themeId
                AddonAppearance.apply(activity, android.R.id.content, activity.layout)
                // Rebuilding currentSection with null as the second argument recreates the page
                // the user is on, so every row rereads the updated layout values.
                activity.rebuildSection(activity.currentSection, null, false)
            }
            16 -> {
                val enabled = rootView as Boolean
                activity.layout.amoledMode = enabled
                AddonAppearance.apply(activity, android.R.id.content, activity.layout)
                // AMOLED rebuilds APPEARANCE by name because index 18 adds the Pure Black Surfaces
                // row only while amoledMode is true. Without this rebuild, that row would not
                // appear or disappear after the toggle. The tag passed is the tag of the row just
                // toggled.
                activity.rebuildSection(SettingsSection.APPEARANCE, "ap:amoled", false)
            }
            17 -> {
                val enabled = rootView as Boolean
                // amoledSurfacesMode keeps its stored value when amoledMode is later turned off;
                // only the row that edits it stops being built.
                activity.layout.amoledSurfacesMode = enabled
                AddonAppearance.apply(activity, android.R.id.content, activity.layout)
                activity.rebuildSection(activity.currentSection, null, false)
            }
            18 -> {
                val page = rootView as LinearLayout
                val addonsActivity = activity
                val themeId = addonsActivity.layout.colorTheme
                // Maps the stored theme id to the label shown on the row. Any unlisted id, such as
                // a stored "teal", displays as Graphite, and the stored value itself is left
                // unchanged.
                val selectedThemeLabel = when (themeId) {
                    "graphite" -> "Graphite"
                    "gold" -> "Gold"
                    "jade" -> "Jade"
                    "rose_gold" -> "Rose Gold"
                    "arctic_blue" -> "Arctic Blue"
                    "crimson" -> "Crimson"
                    "ocean" -> "Ocean"
                    "violet" -> "Violet"
                    "emerald" -> "Emerald"
                    "amber" -> "Amber"
                    "rose" -> "Rose"
                    "white" -> "White"
                    else -> "Graphite"
                }
                // Options are (label, id) pairs, and the chosen id string goes to index 15, which
                // stores it as colorTheme. The when above must list the same ids for the current
                // choice to display correctly.
                addonsActivity.addChoiceRow(page = page,
                    tag = "ap:theme",
                    title = "Color Theme",
                    hint = null,
                    valueText = selectedThemeLabel,
                    options = listOf(
                        Pair("Graphite", "graphite"),
                        Pair("Gold", "gold"),
                        Pair("Jade", "jade"),
                        Pair("Rose Gold", "rose_gold"),
                        Pair("Arctic Blue", "arctic_blue"),
                        Pair("Crimson", "crimson"),
                        Pair("Ocean", "ocean"),
                        Pair("Violet", "violet"),
                        Pair("Emerald", "emerald"),
                        Pair("Amber", "amber"),
                        Pair("Rose", "rose"),
                        Pair("White", "white"),
                    ),
                    onChosen = SettingsToggleCallback(addonsActivity, 15),
                )
                addonsActivity.addToggleRow(page = page,
                    tag = "ap:amoled",
                    title = "AMOLED Mode",
                    hint = "Use pure black for app backgrounds.",
                    initial = addonsActivity.layout.amoledMode,
                    onToggled = SettingsToggleCallback(addonsActivity, 16),
                )
                // This row depends on amoledMode, which is why index 16 rebuilds the section after
                // every AMOLED toggle.
                if (addonsActivity.layout.amoledMode) {
                    addonsActivity.addToggleRow(page = page,
                        tag = "ap:amoled_surfaces",
                        title = "Pure Black Surfaces",
                        hint = "Also make cards, panels, and containers pure black.",
                        initial = addonsActivity.layout.amoledSurfacesMode,
                        onToggled = SettingsToggleCallback(addonsActivity, 17),
                    )
                }
            }
            19 -> {
                val font = rootView as String
                activity.layout.appFont = font
                AddonAppearance.apply(activity, android.R.id.content, activity.layout)
                activity.rebuildSection(activity.currentSection, null, false)
            }
            20 -> {
                val language = rootView as String
                activity.layout.appLanguage = language
                // A language change stores the code and applies the locale through applyLocale.
                // Unlike theme and font, this branch does not rebuild the section.
                AddonAppearance.applyLocale(activity)
            }
            21 -> {
                val page = rootView as LinearLayout
                val addonsActivity = activity
                val currentFont = addonsActivity.layout.appFont
                // An unlisted font id displays as Default, and the stored appFont is not
                // rewritten.
                val fontLabel = when (currentFont) {
                    "default" -> "Default"
                    "sans" -> "Sans"
                    "serif" -> "Serif"
                    "mono" -> "Mono"
                    else -> "Default"
                }
                addonsActivity.addChoiceRow(page = page,
                    tag = "ap:font",
                    title = "App Font",
                    hint = null,
                    valueText = fontLabel,
                    options = listOf(
                        Pair("Default", "default"),
                        Pair("Sans", "sans"),
                        Pair("Serif", "serif"),
                        Pair("Mono", "mono"),
                    ),
                    onChosen = SettingsToggleCallback(addonsActivity, 19),
                )
                val currentLanguage = addonsActivity.layout.appLanguage
                // Label of the stored language code, or the system default when it is not listed
                val languageLabel = activity.languageOptions(false)
                    .find { it.second == currentLanguage }
                    ?.first ?: "System default"
                // The label comes from activity.languageOptions(false), while the choices below
                // are a fixed list. So a code that appears in this list but not in languageOptions
                // still displays as System default.
                addonsActivity.addChoiceRow(page = page,
                    tag = "ap:language",
                    title = "App Language",
                    hint = null,
                    valueText = languageLabel,
                    options = listOf(
                        Pair("System default", "system"),
                        Pair("English", "en"),
                        Pair("Spanish", "es"),
                        Pair("French", "fr"),
                        Pair("German", "de"),
                        Pair("Italian", "it"),
                        Pair("Portuguese", "pt"),
                        Pair("Russian", "ru"),
                        Pair("Arabic", "ar"),
                        Pair("Hindi", "hi"),
                        Pair("Chinese", "zh"),
                        Pair("Japanese", "ja"),
                        Pair("Korean", "ko"),
                        Pair("Dutch", "nl"),
                        Pair("Turkish", "tr"),
                        Pair("Polish", "pl"),
                        Pair("Swedish", "sv"),
                        Pair("Norwegian", "no"),
                        Pair("Danish", "da"),
                        Pair("Finnish", "fi"),
                    ),
                    onChosen = SettingsToggleCallback(addonsActivity, 20),
                )
            }
            22 -> {
                val page = rootView as LinearLayout
                // The catalogue section stores nothing itself; its note is static text and its
                // restore row routes to AddonSettingsAction index 3.
                activity.addNote(page, "The metadata/catalogue add-on the app installs and uses for search and catalogues. Cinemeta is the standard default.")
                activity.addAction(page,
                    "ct:restore",
                    "Restore Cinemeta",
                    "Re-install the default catalogue add-on.",
                    onAction = AddonSettingsAction(activity, 3),
                )
            }
            23 -> {
                val page = rootView as LinearLayout
                // A new EntitlementManager is created each time this section is built, so the PRO
                // suffix reflects entitlement at build time only. This branch changes only the
                // title; action index 4 is wired the same way whether or not the entitlement is
                // valid.
                val hasEntitlement = EntitlementManager(activity).isEntitlementValid()
                val reorderTitle = if (hasEntitlement) "Reorder Catalogues" else "Reorder Catalogues  [PRO]"
                activity.addAction(page,
                    "ct:reorder",
                    reorderTitle,
                    "Change the order and visibility of catalogues on the home screen.",
                    onAction = AddonSettingsAction(activity, 4),
                )
                // The other catalogue and server management rows route to AddonSettingsAction
                // indices 5, 6 and 7, in the order they appear.
                activity.addAction(page,
                    "ct:reorder_servers",
                    "Reorder Server Libraries",
                    "Change the order and visibility of Jellyfin, Plex and Emby library rows.",
                    onAction = AddonSettingsAction(activity, 5),
                )
                activity.addAction(page,
                    "ct:manage",
                    "Manage Add-ons",
                    "Install, remove and reorder add-ons.",
                    onAction = AddonSettingsAction(activity, 6),
                )
                activity.addAction(page,
                    "ct:servers",
                    "Manage Media Servers",
                    "Connect, reorder and manage Jellyfin, Plex and Emby servers.",
                    onAction = AddonSettingsAction(activity, 7),
                )
            }
            24 -> {
                val enabled = rootView as Boolean
                // Index 24 is the setter for the Landscape Posters row that index 25 builds.
                activity.layout.modernLandscapePostersEnabled = enabled
            }
            25 -> {
                val page = rootView as LinearLayout
                activity.addToggleRow(page,
                    "ly:landscape",
                    "Landscape Posters",
                    "Switch between portrait and landscape cards on the home screen.",
                    activity.layout.modernLandscapePostersEnabled,
                    SettingsToggleCallback(activity, 24),
                )
            }
            26 -> {
                val enabled = rootView as Boolean
                // Indices 26, 27 and 28 each store a Boolean flag on layout and refresh nothing,
                // like the other plain toggles.
                activity.layout.posterLabelsEnabled = enabled
            }
            27 -> {
                val enabled = rootView as Boolean
                activity.layout.catalogAddonNameEnabled = enabled
            }
            28 -> {
                val enabled = rootView as Boolean
                activity.layout.catalogTypeSuffixEnabled = enabled
            }
            else -> {
                // Every index not matched above, including negative numbers and anything above 28,
                // lands here, casts to Boolean and writes hideUnreleasedContent. A mistyped
                // builder index would therefore throw ClassCastException here when it is handed a
                // LinearLayout.
                val enabled = rootView as Boolean
                activity.layout.hideUnreleasedContent = enabled
            }
        }
        return it
    }
}
