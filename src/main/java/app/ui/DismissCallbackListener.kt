package app.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Cancels the [Job] held in [callbackHolder] when its dialog is dismissed.
 *
 * Every [kind] behaves the same way.
 */
class DismissCallbackListener(
    private val callbackHolder: Ref.ObjectRef<Job?>,
    private val kind: Int
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // A null holder element is skipped; cancelling a job that already finished or was
        // cancelled has no effect.
        callbackHolder.element?.cancel(null)
    }
}
