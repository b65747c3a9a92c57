/*
 * Opens one of three appearance choice lists, and each list is built the same way. The preview
 * shows the current selection, with the part being chosen taken from that part's entries by its
 * ordinal. The entries' labels form the list, with the current ordinal preselected. Going back
 * reopens the appearance settings focused on the matching row. The preview and the entry list go
 * to AppearanceChoiceLambda, and the activity and the same entries go to AppearanceChoiceAction.
 * Their numeric argument is 2 for the theme list, 0 for the design list and 1 for the logo list.
 */
package app.settings

import app.ui.DesignStyleChoice
import app.ui.LogoBackgroundChoice
import app.ui.AppearanceSelection
import app.ui.ThemeChoice
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Picker lambdas for the appearance settings: [mode] 0 opens the theme list,
 *  1 the design list and any other value the channel-logo background list.
 *  Each list gets a live preview of the current settings. */
class SettingsPickerLambda(
    val activity: SettingsHubActivity,
    val current: AppearanceSelection,
    val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> with(activity) {
                val themes = ThemeChoice.entries
                val preview = ThemePreviewView(activity)
                // Indexing the entries by the current ordinal gives the current theme, so the
                // preview opens on the selection already in use.
                preview.applyTheme(themes[current.theme.ordinal], current.logos, current.style)
                // Labels follow the entries order, so a picked index is also that entry's ordinal.
                val labels = themes.map { it.label }
                showChoiceList(
                    "Theme",
                    labels,
                    current.theme.ordinal,
                    { showAppearanceSettings("appearance:theme") },
                    false,
                    preview,
                    AppearanceChoiceLambda(preview, themes, current),
                    true,
                    AppearanceChoiceAction(activity, themes, 2)
                )
            }
            1 -> with(activity) {
                val styles = DesignStyleChoice.entries
                val preview = ThemePreviewView(activity)
                // Only the design style is read from the entries list; the theme and logos stay as
                // currently selected.
                preview.applyTheme(current.theme, current.logos, styles[current.style.ordinal])
                val labels = styles.map { it.label }
                showChoiceList(
                    "Design",
                    labels,
                    current.style.ordinal,
                    { showAppearanceSettings("appearance:design_style") },
                    false,
                    preview,
                    AppearanceChoiceLambda(preview, current, styles, 0),
                    true,
                    onPick = AppearanceChoiceAction(activity, styles, 0)
                )
            }
            else -> with(activity) {
                val backgrounds = LogoBackgroundChoice.entries
                val preview = ThemePreviewView(activity)
                // Only the logo background is read from the entries list; the theme and style stay
                // as currently selected.
                preview.applyTheme(current.theme, backgrounds[current.logos.ordinal], current.style)
                val labels = backgrounds.map { it.label }
                showChoiceList(
                    "Channel logo background",
                    labels,
                    current.logos.ordinal,
                    { showAppearanceSettings("appearance:logo_background") },
                    false,
                    preview,
                    AppearanceChoiceLambda(preview, current, backgrounds, 1),
                    true,
                    onPick = AppearanceChoiceAction(activity, backgrounds, 1)
                )
            }
        }
    }
}
