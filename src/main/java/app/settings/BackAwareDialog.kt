/*
 * This dialog sends back presses to a shared handler while a shared back stack has entries, and
 * falls back to normal back handling once the stack is empty. It reads the handler from a
 * reference cell at press time, so the handler can be assigned after construction. It must be set
 * before the first back press with a non-empty stack, or an exception is thrown. Dismissing
 * cancels the given coroutine scope, and showing can size the window as a centered card.
 */
package app.settings

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.util.DisplayHelper

internal class BackAwareDialog(
    private val context: Context,
    private val centered: Boolean,
    private val job: CoroutineScope,
    private val backStack: ArrayDeque<*>,
    private val backHandler: Ref.ObjectRef<(() -> Unit)?>,
    themeResId: Int,
) : Dialog(context, themeResId) {

    /**
     * The scope is cancelled first, so work launched for this dialog stops and cannot touch its
     * views after they are gone.
     */
    override fun dismiss() {
        this.job.cancel()
        super.dismiss()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is consumed while the back stack has entries. The down event is
        // swallowed and the handler runs on the up event, so it fires once per press.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && !this.backStack.isEmpty()) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> return true
                KeyEvent.ACTION_UP -> {
                    val function0 = this.backHandler.element
                    if (function0 == null) {
                        throw UninitializedPropertyAccessException("lateinit property handleBack has not been initialized")
                    }
                    function0.invoke()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Handles back presses that reach this callback instead of dispatchKeyEvent, using the same
     * back stack rule.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!this.backStack.isEmpty()) {
            val function0 = this.backHandler.element
            if (function0 == null) {
                throw UninitializedPropertyAccessException("lateinit property handleBack has not been initialized")
            }
            function0.invoke()
        } else {
            super.onBackPressed()
        }
    }

    override fun show() {
        super.show()
        // Dialogs that are not centered keep whatever window layout the theme gives them.
        if (this.centered) {
            val window = getWindow()
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(0))
                // The width is 520dp. On non-TV screens it is capped at the screen width minus
                // 32dp, with a minimum of 1px. For example, a 1080px-wide screen at 3x density
                // gives 1560px, which is capped to 984px. On TV the cap equals the width, so the
                // dialog stays 520dp wide.
                var width = DisplayHelper.dpToPx(this.context, 520)
                var maxWidth2 = if (!DisplayHelper.isTelevision(this.context)) {
                    var screenWidth = DisplayHelper.getScreenWidth(this.context) - DisplayHelper.dpToPx(
                        this.context,
                        32,
                    )
                    if (screenWidth < 1) {
                        screenWidth = 1
                    }
                    screenWidth
                } else {
                    width
                }
                if (width > maxWidth2) {
                    width = maxWidth2
                }
                // The zeroed x/y offsets keep the window centered.
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setGravity(Gravity.CENTER)
                val attributes = window.getAttributes()
                attributes.x = 0
                attributes.y = 0
                window.setAttributes(attributes)
                // Adjust-resize, so the dialog shrinks rather than being covered by the
                // keyboard.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        }
    }
}
