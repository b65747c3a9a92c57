package app.ui

import android.content.Context
import android.content.DialogInterface
import android.view.View

/**
 * Builds an [OptionsDialog] the way AlertDialog.Builder builds an alert: title, message, a custom
 * view, a list of items (plain or single-choice) and up to three buttons, keyed like
 * DialogInterface.BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) and BUTTON_NEUTRAL (-3).
 */
class AlertDialogBuilder(val context: Context) {
    var title: CharSequence? = null
    var message: CharSequence? = null
    var customView: View? = null

    /** The same slot as [customView]. */
    var view: View?
        get() = customView
        set(value) {
            customView = value
        }

    /** Items of the list; the one at [selectedIndex] is highlighted. */
    var buttons: List<String>? = null
    var selectedIndex: Int = -1

    /** The same slot as [selectedIndex], for single-choice lists. */
    var checkedItem: Int
        get() = selectedIndex
        set(value) {
            selectedIndex = value
        }

    /** Called with the dialog and the picked item's index. */
    var handler: ((DialogInterface, Int) -> Unit)? = null

    /** Buttons by id, in the order they were set; each runs its listener with the built dialog. */
    val options = LinkedHashMap<Int, Pair<String, () -> Unit>>()

    private var built: OptionsDialog? = null

    /** Item clicks go to [handler] with the built dialog. */
    val onButtonClick: ((Int) -> Unit)
        get() = { index -> built?.let { handler?.invoke(it, index) } }

    fun setTitle(text: CharSequence?): AlertDialogBuilder = apply { title = text }

    fun setMessage(text: CharSequence?): AlertDialogBuilder = apply { message = text }

    fun setView(view: View?): AlertDialogBuilder = apply { customView = view }

    fun setItems(items: Array<String>, listener: ((DialogInterface, Int) -> Unit)?): AlertDialogBuilder = apply {
        buttons = items.toList()
        handler = listener
    }

    fun setSingleChoiceItems(items: Array<String>, listener: ((DialogInterface, Int) -> Unit)?): AlertDialogBuilder =
        setItems(items, listener)

    fun setPositiveButton(label: String, listener: ((DialogInterface, Int) -> Unit)? = null): AlertDialogBuilder =
        setButton(DialogInterface.BUTTON_POSITIVE, label, listener)

    fun setNegativeButton(label: String, listener: ((DialogInterface, Int) -> Unit)? = null): AlertDialogBuilder =
        setButton(DialogInterface.BUTTON_NEGATIVE, label, listener)

    fun setNeutralButton(label: String, listener: ((DialogInterface, Int) -> Unit)? = null): AlertDialogBuilder =
        setButton(DialogInterface.BUTTON_NEUTRAL, label, listener)

    fun setPositive(label: String, listener: ((DialogInterface, Int) -> Unit)? = null) = setPositiveButton(label, listener)

    fun setNegative(label: String, listener: ((DialogInterface, Int) -> Unit)? = null) = setNegativeButton(label, listener)

    fun positiveButton(label: String, listener: ((DialogInterface, Int) -> Unit)? = null) = setPositiveButton(label, listener)

    private fun setButton(id: Int, label: String, listener: ((DialogInterface, Int) -> Unit)?): AlertDialogBuilder = apply {
        options[id] = Pair(label) { built?.let { listener?.invoke(it, id) } }
    }

    fun build(): OptionsDialog = OptionsDialog(context, this).also { built = it }

    fun create(): OptionsDialog = build()

    fun show(): OptionsDialog = build().also { it.show() }
}
