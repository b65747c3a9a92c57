/*
 * Toggles a Switch when its clicked view is activated: it reads the current state, writes the
 * inverse to the switch, then passes that new value to the callback. The callback therefore sees
 * the state the switch already shows, and every kind value takes identical steps.
 */
package app.addon.ui

import android.view.View
import android.widget.Switch

/** Flips [toggle] on click and reports the new state to [callback]. */
class SwitchClickListener(
    val toggle: Switch,
    val callback: (Boolean) -> Unit,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val toggled = !toggle.isChecked
                toggle.isChecked = toggled
                callback.invoke(toggled)
            }
            1 -> {
                val toggled = !toggle.isChecked
                toggle.isChecked = toggled
                callback.invoke(toggled)
            }
            else -> {
                val toggled = !toggle.isChecked
                toggle.isChecked = toggled
                callback.invoke(toggled)
            }
        }
    }
}
