/*
 * Callback that opens the section dialog for activity and current; every kind value, including
 * unexpected ones, leads to the same call.
 */
package app.ui

import android.app.Activity

class ActivityActionLambda(val activity: Activity, val current: NavigationTarget, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> DialogHelper.showSectionDialog(activity, current)
            1 -> DialogHelper.showSectionDialog(activity, current)
            2 -> DialogHelper.showSectionDialog(activity, current)
            3 -> DialogHelper.showSectionDialog(activity, current)
            else -> DialogHelper.showSectionDialog(activity, current)
        }
    }
}
