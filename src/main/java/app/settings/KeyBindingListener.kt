package app.settings

import android.app.Dialog
import android.content.DialogInterface
import android.view.KeyEvent
import tv.mitalin.iptv.data.RemoteKeyMapper
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Turns a key press on the key-picker dialog into a button name and passes it to [callback].
 * Back/Escape only dismiss the dialog. Unknown key codes are saved as custom buttons.
 */
internal class KeyBindingListener(
    private val dialog: Dialog,
    private val activity: SettingsHubActivity,
    private val callback: (String) -> Unit,
) : DialogInterface.OnKeyListener {

    override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, evt: KeyEvent): Boolean {
        // Only the first key-down is handled. Key-up and auto-repeat return false and go on to the
        // dialog's default handling.
        if (evt.action != KeyEvent.ACTION_DOWN || evt.repeatCount != 0) return false
        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                dialog.dismiss()
                return true
            }
            else -> {
                val settings = activity.remoteKeyMapper
                var key = RemoteKeyMapper.keyCodeToName(keyCode)
                if (key == null) {
                    // A key code with no mapped name gets a generated name, e.g. 300 becomes
                    // "custom_300".
                    key = "custom_$keyCode"
                    val buttons = settings.getCustomButtons().toMutableList()
                    // Custom buttons are stored comma-joined, and each name is added only once.
                    if (!buttons.contains(key)) {
                        buttons.add(key)
                        settings.prefs.edit().putString("custom_buttons", buttons.joinToString(",")).apply()
                    }
                }
                // Resets the activity before dismissing the dialog and before the callback runs.
                activity.onSettingsChanged()
                dialog.dismiss()
                callback(key)
                return true
            }
        }
    }
}
