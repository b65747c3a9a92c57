package app.addon.ui

import android.widget.TextView
import app.playlists.OptionHandle

/**
 * Pairs a menu label with the callback run when that entry is picked.
 */
data class MenuAction(val action: () -> Unit, val label: String)

/** Gives a menu row filled in later its label and the action its click runs. */
internal fun OptionHandle.setAction(action: () -> Unit, label: String) {
    this.action = action
    (view as? TextView)?.text = label
}
