package app.ui

import android.content.DialogInterface

class DialogButtonHandler(
    private val kind: Int,
    private val callback: Any,
) : (DialogInterface, Int) -> Unit {

    /** Runs the action; the dialog and the clicked index are ignored. */
    constructor(action: () -> Unit) : this(1, action)

    /** Passes the clicked index to the callback. */
    constructor(onSelect: (Int) -> Unit) : this(0, onSelect)

    /**
     * For list dialogs which is the clicked item index. For standard buttons it is a negative
     * DialogInterface.BUTTON_* constant.
     */
    override fun invoke(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                (callback as (Int) -> Unit).invoke(which)
            }
            else -> {
                (callback as () -> Unit).invoke()
            }
        }
    }
}
