/*
 * Accepts back callback registrations and removals and does nothing with them, so no registered
 * callback is stored or called.
 */
package app.home.channels

import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

class NoOpBackDispatcher : OnBackInvokedDispatcher {

    override fun registerOnBackInvokedCallback(
        priority: Int,
        callback: OnBackInvokedCallback,
    ) = Unit

    override fun unregisterOnBackInvokedCallback(callback: OnBackInvokedCallback) = Unit
}
