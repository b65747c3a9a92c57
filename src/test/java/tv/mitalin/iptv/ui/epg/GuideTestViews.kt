package tv.mitalin.iptv.ui.epg

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Reads and clicks the code-built menus and dialogs of the guide screens in tests. */
object GuideTestViews {
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (view is TextView) out += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun texts(dialog: Dialog): List<String> = texts(dialog.window!!.decorView)

    /** Clicks the first text view under [root] whose text is exactly [text]. */
    fun click(root: View, text: String) {
        fun find(view: View): TextView? {
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        checkNotNull(find(root)) { "no view with text '$text' in ${texts(root)}" }.performClick()
    }

    /** A full key press (down, then up) sent to [target]. */
    fun press(target: (KeyEvent) -> Boolean, keyCode: Int) {
        target(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        target(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }
}
