package app.settings

import tv.mitalin.iptv.addon.DebridStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Opens the picker for the preferred Debrid service. */
internal class DebridPickerAction(
    private val activity: SettingsHubActivity,
    private val options: List<String>,
    private val selectedIndex: Int,
    private val store: DebridStore,
    private val choices: List<Pair<String, String>>
) : () -> Unit {
    /**
     * selectedIndex must fall within options. store and choices reach only the DispatchLambda,
     * never the picker itself.
     */
    override fun invoke() {
        activity.showChoiceDialog(
            "Preferred Debrid service",
            options,
            selectedIndex,
            { activity.showDebridSettings("debrid:preferred") },
            null,
            null,
            { index: Int ->
                // The chosen label's value is stored, e.g. "Real-Debrid" stores "realdebrid".
                store.preferredProvider = choices[index].second
                activity.showDebridSettings("debrid:preferred")
            }
        )
    }
}
