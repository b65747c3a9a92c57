/*
 * A dialog that sends back presses to a stored handler while its items deque is not empty. In
 * full-width mode it also resizes and centers its window after showing.
 */
package app.settings

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.DisplayHelper

class ResponsiveDialog(
    private val activity: TvHomeActivity,
    private val fullWidth: Boolean,
    private val items: ArrayDeque<*>,
    private val backHandler: Ref.ObjectRef<*>,
    theme: Int
) : Dialog(activity, theme) {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is consumed only on key-up and only while items remain; all other events go through
        // normal dispatch.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && !items.isEmpty()) {
            (backHandler.element as () -> Unit)()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onBackPressed() {
        if (!items.isEmpty()) {
            (backHandler.element as () -> Unit)()
            return
        }
        super.onBackPressed()
    }

    override fun show() {
        super.show()
        if (fullWidth) {
            val window = this.getWindow() ?: return
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The width is 520dp. On non-TV devices it is capped at the screen width minus 32dp,
            // and at least 1px. For example, a 360dp-wide phone gets 328dp, while a TV always gets
            // 520dp.
            val desired = DisplayHelper.dpToPx(activity, 520)
            val maxByScreen = if (DisplayHelper.isTelevision(activity)) {
                desired
            } else {
                (DisplayHelper.getScreenWidth(activity) - DisplayHelper.dpToPx(activity, 32)).coerceAtLeast(1)
            }
            window.setLayout(desired.coerceAtMost(maxByScreen), ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setGravity(Gravity.CENTER)
            window.attributes = window.attributes.apply {
                // Offsets are reset to zero so centered gravity places the dialog in the middle of
                // the screen.
                x = 0
                y = 0
            }
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
        }
    }
}
