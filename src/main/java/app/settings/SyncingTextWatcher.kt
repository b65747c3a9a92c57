/*
 * Keeps a shared text reference in step with an edit field and re-runs applyFilter with the items,
 * callback and options after every change. The before-change and on-change hooks do nothing.
 */
package app.settings

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class SyncingTextWatcher : TextWatcher {
    val textRef: Ref.ObjectRef<String>
    val items: java.util.ArrayList<Any?>
    val callback: FilterCallback
    val options: List<Any?>
    override fun afterTextChanged(editable: Editable?) {
        // A null Editable is stored as an empty string.
        val safeString = editable?.toString() ?: ""
        this.textRef.element = safeString
        // The ref is updated first so applyFilter sees the new text.
        applyFilter(this.textRef, this.items, this.callback, this.options)
    }

    override fun beforeTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    override fun onTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    constructor(
        textRef: Ref.ObjectRef<String>,
        items: java.util.ArrayList<Any?>,
        callback: FilterCallback,
        options: List<Any?>
    ) {
        this.textRef = textRef
        this.items = items
        this.callback = callback
        this.options = options
    }
}
