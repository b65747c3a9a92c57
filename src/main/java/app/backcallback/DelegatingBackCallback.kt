package app.backcallback

import android.window.OnBackInvokedCallback
import j.A_2

/**
 * Forwards a back event to the target, whose type is chosen by [kind].
 */
class DelegatingBackCallback(val kind: Int, val target: Any) : OnBackInvokedCallback {
    override fun onBackInvoked() {
        // kind must match target's type: 0 a Function0, 1 an A_2, anything else a Runnable, or the
        // cast throws.
        when (kind) {
            0 -> (target as Function0<*>).invoke()
            1 -> (target as A_2).I()
            else -> (target as Runnable).run()
        }
    }
}
