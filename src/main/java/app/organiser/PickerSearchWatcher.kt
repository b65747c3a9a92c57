package app.organiser

import android.text.Editable
import android.text.TextWatcher
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref.ObjectRef

class PickerSearchWatcher(private val queryRef: ObjectRef<String>, private val refreshRef: ObjectRef<(() -> Unit)?>, private val listView: RecyclerView, private val mode: Int) : TextWatcher {
    private fun handleAfterChange(editable: Editable?) {
    }

    private fun handleBeforeChange(editable: Editable?) {
    }

    private fun handleChange(startIndex: Int, blockSize: Int, oldBlockCount: Int, nodes: CharSequence?) {
    }

    private fun handleChangeAlt(startIndex: Int, blockSize: Int, oldBlockCount: Int, nodes: CharSequence?) {
    }

    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(nodes: CharSequence?, startIndex: Int, blockSize: Int, oldBlockCount: Int) {
    }

    /**
     * Stores the raw text and rebuilds; trimming and lowercasing happen in the refresh. Both modes
     * act the same and differ only in the error message.
     */
    override fun onTextChanged(nodes: CharSequence?, startIndex: Int, blockSize: Int, oldBlockCount: Int) {
        when (mode) {
            0 -> {
                queryRef.element = nodes?.toString() ?: ""
                // Throws if text changes before the refresh function is stored, so the function
                // must be assigned before the box can receive input.
                val refresh = refreshRef.element ?: throw UninitializedPropertyAccessException("lateinit property refreshPicker has not been initialized")
                refresh()
                listView.scrollToPosition(0)
            }
            else -> {
                queryRef.element = nodes?.toString() ?: ""
                val refresh = refreshRef.element ?: throw UninitializedPropertyAccessException("lateinit property refreshList has not been initialized")
                refresh()
                listView.scrollToPosition(0)
            }
        }
    }
}
