package app.settings

import app.appearance.AppSettings
import app.appearance.AppTheme
import app.appearance.ChannelLogoBackground
import app.appearance.UiStyle
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Picker lambdas for the appearance settings: [mode] 0 opens the theme list,
 *  1 the design list and any other value the channel-logo background list.
 *  Each list gets a live preview of the current settings. */
class SettingsPickerLambda(
    val activity: SettingsHubActivity,
    val current: AppSettings,
    val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> with(activity) {
                val themes = AppTheme.entries
                val preview = AppearancePreview(activity)
                // Indexing entries by the saved ordinal gives back the saved theme, so the preview
                // opens on the settings now in effect.
                preview.applyTheme(themes[current.theme.ordinal], current.logos, current.style)
                val labels = themes.map { it.label }
                // Labels follow entry order, so list position i is entries[i]; the saved ordinal
                // marks the initial choice.
                showChoiceList(
                    "Theme",
                    labels,
                    current.theme.ordinal,
                    HubActions(activity, 4),
                    false,
                    preview,
                    AppearanceChoiceLambda(preview, themes, current),
                    true,
                    AppearanceChoiceAction(activity, themes, 2)
                )
            }
            1 -> with(activity) {
                val styles = UiStyle.entries
                val preview = AppearancePreview(activity)
                // Only the design is taken from the list; theme and logo background keep their
                // saved values in the preview.
                preview.applyTheme(current.theme, current.logos, styles[current.style.ordinal])
                val labels = styles.map { it.label }
                showChoiceList(
                    "Design",
                    labels,
                    current.style.ordinal,
                    HubCallbacks(activity, 26),
                    false,
                    preview,
                    AppearanceChoiceLambda(preview, current, styles, 0),
                    onPick = AppearanceChoiceAction(activity, styles, 0)
                )
            }
            else -> with(activity) {
                val backgrounds = ChannelLogoBackground.entries
                val preview = AppearancePreview(activity)
                // Only the logo background comes from the list; theme and design keep their saved
                // values.
                preview.applyTheme(current.theme, backgrounds[current.logos.ordinal], current.style)
                val labels = backgrounds.map { it.label }
                showChoiceList(
                    "Channel logo background",
                    labels,
                    current.logos.ordinal,
                    HubHandlers(activity, 5),
                    false,
                    preview,
                    AppearanceChoiceLambda(preview, current, backgrounds, 1),
                    onPick = AppearanceChoiceAction(activity, backgrounds, 1)
                )
            }
        }
    }
}
