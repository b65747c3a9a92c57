/*
 * Writes a recognised string into editText and puts the caret after its last character; every mode
 * value runs these same steps.
 */
package app.epg2

import android.widget.EditText
import kotlin.jvm.internal.Lambda

class EditTextUpdater(
        private val editText: EditText,
        private val mode: Int,
) : Lambda<Any>(1), (Any?) -> Any{
    override fun invoke(o1: Any?): Any {
        return when (mode) {
            0 -> {
                val recognized = o1 as String
                // The selection is set after setText so the caret lands at the end, for example
                // position 5 for "hello"; an argument that is not a String throws
                // ClassCastException.
                editText.setText(recognized); editText.setSelection(recognized.length)
                Unit
            }
            1 -> {
                val recognized = o1 as String
                editText.setText(recognized); editText.setSelection(recognized.length)
                Unit
            }
            2 -> {
                val recognized = o1 as String
                editText.setText(recognized); editText.setSelection(recognized.length)
                Unit
            }
            else -> {
                val recognized = o1 as String
                editText.setText(recognized); editText.setSelection(recognized.length)
                Unit
            }
        }
    }
}
