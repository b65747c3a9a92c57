/*
 * Handles DPAD Up on the top row or rows of a list, sending focus to the first visible filter
 * button, or else to the search field. Every other key, row or disabled state returns false, so
 * normal handling continues.
 */
package app.ui

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

class NavKeyListener(private val wideLayout: Boolean, private val navEnabled: Boolean, private val columnIndex: Int, private val groupFilterBtn: TextView, private val sourceFilterBtn: TextView, private val searchInput: EditText) : View.OnKeyListener {
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        val btn1: View = groupFilterBtn
        val btn2: View = sourceFilterBtn
        val input: View = searchInput
        // A wide layout counts two items as the top row, and a narrow one counts one. For example,
        // columnIndex 1 is handled only when wideLayout is set.
        val bottomPanelCount = if (wideLayout) 2 else 1
        if (!navEnabled) return false
        if (columnIndex >= bottomPanelCount) return false
        // Only the press is consumed, and the matching key release still passes through.
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP || event!!.action != KeyEvent.ACTION_DOWN) return false
        val targetView: View = when {
            btn1.visibility == View.VISIBLE -> btn1
            btn2.visibility == View.VISIBLE -> btn2
            else -> input
        }
        targetView.requestFocus()
        return true
    }
}
