/*
 * Reacts to a dialog being shown by posting a focus task onto one of three views chosen by value,
 * unless lifecycle is true. Posting runs the task on a later turn of the UI thread rather than
 * inside onShow.
 */
package app.player

import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.settings.FocusFirstChildRunnable
import app.ui.FocusRunnable
import kotlin.jvm.internal.Ref

class DialogShowListener(
    private val value: Int,
    private val lean: Any,
    private val lifecycle: Boolean
) : DialogInterface.OnShowListener {
    override fun onShow(view: DialogInterface?) {
        when (value) {
            0 -> {
                (lean as LinearLayout).apply { if (!lifecycle) post(FocusRunnable(this, 1)) }
            }
            1 -> {
                (lean as Ref.ObjectRef<View?>).apply { if (!lifecycle) ((element as View?)?.post(FocusRequestTask(this, 1))) }
            }
            else -> {
                (lean as FrameLayout).apply { if (!lifecycle) post(FocusFirstChildRunnable(1, this)) }
            }
        }
    }
}
