package app.listeners

import android.widget.CompoundButton
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Check box of the sports hub settings. Kind 2: a checked sport is shown, an unchecked one hidden.
 */
class CheckToggleListener(
    private val activity: SportsHubActivity,
    private val kind: Int,
    private val value: String,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (kind) {
            2 -> {
                val hidden = value in activity.preferences.hiddenSports()
                // Only a change of state toggles, so a rebind that sets the same value does nothing.
                if (hidden == isChecked) activity.preferences.toggleSportVisibility(value)
                activity.refreshList()
            }
        }
    }
}
