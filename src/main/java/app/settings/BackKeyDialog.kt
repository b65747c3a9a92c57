/*
 * A dialog that cancels its coroutine scope on dismiss, and turns a back key release into a list
 * reset when a job is pending and the search query is blank. The job, query and refresh callback
 * live in shared Ref holders, so their creator can change them after the dialog exists.
 */
package app.settings

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class BackKeyDialog(
    context: Context,
    private val pendingJob: Ref.ObjectRef<Job?>,
    private val searchQuery: Ref.ObjectRef<String>,
    private val refreshList: Ref.ObjectRef<(() -> Unit)?>,
    private val scope: CoroutineScope,
    theme: Int,
) : Dialog(context, theme) {

    override fun dismiss() {
        // Cancelling before super.dismiss stops coroutines started in this scope once the dialog
        // closes.
        scope.cancel()
        super.dismiss()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the release is checked, so the key down still goes to the default handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            val job = pendingJob.element
            // Back with a blank query leaves the current selection and reloads the list
            if (job != null && searchQuery.element.isBlank()) {
                // Clearing the job first means a second back press falls through to the default
                // handling, and a null refreshList throws instead.
                pendingJob.element = null
                (refreshList.element
                    ?: throw UninitializedPropertyAccessException("lateinit property refreshList has not been initialized")).invoke()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
