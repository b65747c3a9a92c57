/*
 * Focus listener whose behaviour depends on a mode number. Mode 0 dims unfocused views to 0.85
 * alpha and, on TV-like devices, restarts the hide timer when a next programme exists. Mode 1
 * records the focused view id and restarts the timer on TV-like devices. Any other mode records
 * the focused view as the default focus target.
 */
package app.player

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.View
import tv.mitalin.iptv.ui.player.PlayerActivity

class PlayerFocusListener(
    private val activity: PlayerActivity,
    private val mode: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                view.alpha = if (hasFocus) 1.0f else 0.85f
                if (hasFocus) {
                    // On non-TV devices a focus change does not restart the hide timer.
                    if (!isTelevision()) return
                    if (activity.hasNextProgramme) {
                        activity.restartHideTimer()
                    }
                }
            }

            1 -> {
                if (hasFocus) {
                    // The id is recorded before the device check, so it is stored on every device.
                    activity.focusedViewId = view.id
                    if (!isTelevision()) return
                    activity.restartHideTimer()
                }
            }

            else -> {
                if (hasFocus) {
                    activity.defaultFocusId = view.id
                }
            }
        }
    }

    // TV mode, or a device declaring leanback or television support
    private fun isTelevision(): Boolean {
        // The UI mode is checked first; a device in another mode still counts as TV if it declares
        // the leanback or television feature.
        val manager = activity.getSystemService("uimode") as? UiModeManager
        if (manager == null || manager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            val packageManager = activity.packageManager
            if (!packageManager.hasSystemFeature("android.software.leanback") &&
                !packageManager.hasSystemFeature("android.hardware.type.television")
            ) {
                return false
            }
        }
        return true
    }
}
