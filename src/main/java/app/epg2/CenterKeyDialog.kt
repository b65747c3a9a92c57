/*
 * Keeps a centre or Enter press that began within 250 ms of downTime from reaching the dialog.
 * Only a first down event after that window sets centerPressed and passes on. Its up event clears
 * the flag and passes on, while key repeats and unmatched up events are consumed.
 */
package app.epg2

import android.app.Dialog
import android.os.SystemClock
import android.view.KeyEvent

/** Dialog that swallows centre/Enter presses starting within 250 ms of [downTime], and key repeats of them. */
class CenterKeyDialog(
    val downTime: Long,
    context: androidx.appcompat.app.AppCompatActivity,
) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
    var centerPressed = false
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.repeatCount == 0 && SystemClock.uptimeMillis() - downTime > 250L) centerPressed = true
                if (!centerPressed || event.repeatCount > 0) return true
            } else if (event.action == KeyEvent.ACTION_UP) {
                if (centerPressed) {
                    centerPressed = false
                    return super.dispatchKeyEvent(event)
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
