/*
 * Runs syncCoroutine while the activity is STARTED, cancelling and relaunching it across stops.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

suspend fun lifecycleCollectCoroutine(host: UpdateBanner) {
    host.activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { syncCoroutine(host) }
}
