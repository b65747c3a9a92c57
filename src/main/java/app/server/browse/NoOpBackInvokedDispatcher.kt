/*
 * Implements OnBackInvokedDispatcher with both methods doing nothing, so callbacks passed in are
 * neither stored nor removed.
 */
package app.server.browse

import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

class NoOpBackInvokedDispatcher : OnBackInvokedDispatcher {
    override fun registerOnBackInvokedCallback(priority: Int, callback: OnBackInvokedCallback) = Unit
    override fun unregisterOnBackInvokedCallback(callback: OnBackInvokedCallback) = Unit
}
