/*
 * Runs a one-shot confirm action. It dismisses the dialog and starts RefreshAfterSaveTask in the
 * given scope, and the mode picks the boolean passed to the task.
 */
package app.settings

import android.app.Activity
import app.home.channels.ActivityRef
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class ConfirmActionLambda(
    private val guard: Ref.BooleanRef,
    private val dialog: ResponsiveDialog,
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val onDone: ActivityRef,
    private val home: TvHomeActivity,
    private val callbacks: GroupRef,
    private val mode: Int
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            0 -> {
                // The shared guard means repeated clicks start the task only once, even across
                // listeners that share the same ref.
                if (guard.element) return
                guard.element = true
                dialog.dismiss()
                scope.launch {
                    // Mode 0 passes true; every other mode runs the same steps but passes false.
                    RefreshAfterSaveTask(activity, onDone, home, callbacks, true).run()
                }
            }
            else -> {
                if (guard.element) return
                guard.element = true
                dialog.dismiss()
                scope.launch {
                    RefreshAfterSaveTask(activity, onDone, home, callbacks, false).run()
                }
            }
        }
    }
}
