/*
 * Defers a call to DialogHelper.showQuickSettings with the activity, state and callback, passing
 * null for the two middle arguments. Both branch values make the same call.
 */
package app.ui

import android.app.Activity
import kotlin.jvm.internal.Lambda

/** Calls DialogHelper.showQuickSettings for [state] with [callback]. */
class LaunchAction(val activity: Activity, val state: NavigationTarget, val callback: () -> Unit, val branch: Int) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (branch) {
            0 -> DialogHelper.showQuickSettings(activity, state, null, null, callback)
            else -> DialogHelper.showQuickSettings(activity, state, null, null, callback)
        }
    }
}
