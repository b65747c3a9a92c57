/*
 * Handles a pick from an appearance list. The selected index picks an entry from `choices`, and
 * its `id` is written to the private "device_appearance" preferences under a key chosen by
 * `branch`. The write only happens when `EntitlementManager` reports a valid entitlement. The
 * settings screen is redrawn either way, so without an entitlement the old value is still shown.
 * For the design style and theme branches, the theme is read back from storage and applied, and
 * the colours are refreshed before that redraw.
 */
package app.settings

import android.app.Activity
import app.ui.AppearanceHelper
import app.ui.DesignStyleChoice
import app.ui.LogoBackgroundChoice
import app.ui.ThemeChoice
import kotlin.enums.EnumEntries
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Stores the appearance option picked from [choices]; [branch] selects whether it is the
 * design style (0), the logo background (1) or the theme (any other value).
 */
class AppearanceChoiceAction(
    private val activity: SettingsHubActivity,
    private val choices: EnumEntries<*>,
    private val branch: Int,
) : (Any?) -> Unit {
    override fun invoke(selectedIndex: Any?) {
        when (branch) {
            0 -> {
                // `selectedIndex` must be a `Number` within the bounds of `choices`, and those
                // entries must be `DesignStyleChoice`, or the cast or lookup throws. For example,
                // 2 picks the third entry.
                val style = choices[(selectedIndex as Number).toInt()] as DesignStyleChoice
                if (EntitlementManager(activity).isEntitlementValid()) {
                    activity.getSharedPreferences("device_appearance", Activity.MODE_PRIVATE)
                        .edit()
                        .putString("design_style", style.id)
                        .apply()
                }
                // The theme passed in is read back from storage rather than taken from the pick,
                // so a write skipped for lack of entitlement leaves the previous appearance in
                // effect.
                AppearanceHelper.applyTheme(activity, AppearanceHelper.loadAppearance(activity).theme)
                // Runs after `applyTheme` so the colours follow the theme that was just applied;
                // the string tag passed next names the row that was edited.
                activity.applyThemeColors()
                activity.showAppearanceSettings("appearance:design_style")
            }
            1 -> {
                val background = choices[(selectedIndex as Number).toInt()] as LogoBackgroundChoice
                if (EntitlementManager(activity).isEntitlementValid()) {
                    activity.getSharedPreferences("device_appearance", Activity.MODE_PRIVATE)
                        .edit()
                        .putString("logo_background", background.id)
                        .apply()
                }
                // The logo background does not touch the theme, so this branch only redraws the
                // screen.
                activity.showAppearanceSettings("appearance:logo_background")
            }
            else -> {
                // Any `branch` other than 0 or 1 lands here and treats the entries as
                // `ThemeChoice`.
                val theme = choices[(selectedIndex as Number).toInt()] as ThemeChoice
                if (EntitlementManager(activity).isEntitlementValid()) {
                    activity.getSharedPreferences("device_appearance", Activity.MODE_PRIVATE)
                        .edit()
                        .putString("theme", theme.id)
                        .apply()
                }
                AppearanceHelper.applyTheme(activity, AppearanceHelper.loadAppearance(activity).theme)
                activity.applyThemeColors()
                activity.showAppearanceSettings("appearance:theme")
            }
        }
    }
}
