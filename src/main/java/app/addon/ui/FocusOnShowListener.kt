package app.addon.ui

import android.content.DialogInterface
import android.widget.LinearLayout

// Moves focus to a child of the dialog content once the dialog is shown.
class FocusOnShowListener(
    private val root: LinearLayout, private val kind: Int,
) : DialogInterface.OnShowListener {
    /**
     * Kind 3 focuses the third child; every other kind the first. A missing child is skipped
     * without error.
     */
    override fun onShow(di: DialogInterface) {
        when (kind) {
            0 -> root.getChildAt(0)?.requestFocus()
            1 -> root.getChildAt(0)?.requestFocus()
            2 -> root.getChildAt(0)?.requestFocus()
            3 -> root.getChildAt(2)?.requestFocus()
            else -> root.getChildAt(0)?.requestFocus()
        }
    }
}
