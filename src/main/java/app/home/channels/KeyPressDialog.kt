package app.home.channels

import android.app.Dialog
import android.view.KeyEvent
import kotlin.jvm.internal.Ref

/**
 * Translucent dialog that swallows DPAD_CENTER and ENTER events while
 * [suppressConfirm] is set.
 *
 * The first such event only records its time. Suppression ends at the first
 * key-down that arrives more than 250 ms after the previous DPAD_CENTER or
 * ENTER event; that key-down is then dispatched normally.
 *
 * Both variants ([mode]) handle keys the same way.
 */
class KeyPressDialog(
    context: androidx.appcompat.app.AppCompatActivity,
    private val suppressConfirm: Ref.BooleanRef,
    private val lastConfirmTime: Ref.LongRef,
    val mode: Int
) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (suppressConfirm.element) {
                // 0 means no confirm event has been seen yet. That first event is swallowed
                // whatever its action.
                if (lastConfirmTime.element == 0L) {
                    lastConfirmTime.element = event.eventTime
                    return true
                }
                val elapsed = event.eventTime - lastConfirmTime.element
                // The time updates on key-ups and repeats too. For example, a down at 1000 and an
                // up at 1100 are both swallowed, and a down at 1400 passes.
                lastConfirmTime.element = event.eventTime
                // A key-up never ends suppression, however late it comes.
                if (elapsed <= 250L || event.action != KeyEvent.ACTION_DOWN) {
                    return true
                }
                suppressConfirm.element = false
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
