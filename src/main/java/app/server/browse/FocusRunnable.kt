/*
 * Runnable that moves input focus to the given text field.
 */
package app.server.browse

import android.widget.EditText

class FocusRunnable(private val view: EditText) : Runnable {
        override fun run() { view.requestFocus() }
    }
