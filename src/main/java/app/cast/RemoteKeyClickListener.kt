/*
 * Handles clicks for two uses, picked by the constructor that ran. Mode 0 either opens the
 * remote-control dialog or plays the current selection on a TV, and mode 1 is an on-screen keypad
 * that edits a shared text buffer. Fields are stored untyped and cast back in onClick, and
 * launchAsync means asynchronous playback in mode 0 but masked input in mode 1.
 */
package app.cast

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.epg2.CenterKeyDialog
import app.ui.DialogHelper
import app.remote.PlayMediaRequest
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class RemoteKeyClickListener : View.OnClickListener {
    val mode: Int
    val primary: Any?
    val secondary: Any?
    val tertiary: Any?
    val callback: Any?
    val launchAsync: Boolean
    val display: Any?

    constructor(
        launchAsync: Boolean,
        primary: Dialog,
        secondary: androidx.appcompat.app.AppCompatActivity,
        tertiary: Function1<*, *>,
        display: Activity,
        callback: () -> Unit
    ) {
        // In mode 0, launchAsync chooses between showing the remote control and playing on the TV.
        mode = 0
        this.launchAsync = launchAsync
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
        this.display = display
        this.callback = callback
    }

    constructor(
        primary: String,
        secondary: Ref.ObjectRef<String>,
        tertiary: CenterKeyDialog,
        callback: (String) -> Unit,
        launchAsync: Boolean,
        display: TextView
    ) {
        // In mode 1, launchAsync turns on masking and the four-character limit.
        mode = 1
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
        this.callback = callback
        this.launchAsync = launchAsync
        this.display = display
    }

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val dialog = primary as Dialog
                val activity = display as Activity
                val hostActivity = secondary as androidx.appcompat.app.AppCompatActivity
                if (!launchAsync) {
                    dialog.dismiss()
                    DialogHelper.showRemoteControl(hostActivity, "TV Remote Control")
                } else {
                    @Suppress("UNCHECKED_CAST")
                    hostActivity.lifecycleScope.launch {
                        // A suspend function with no parameters is a Function1 over its
                        // continuation at runtime, so the Function1 passed in can be cast back
                        // here.
                        playSelectionOnTv(tertiary as suspend () -> PlayMediaRequest?, activity, dialog, hostActivity, callback as () -> Unit)
                    }
                }
            }
            else -> {
                val key = primary as String
                // The buffer is shared with whoever built the keypad, so every key sees the text
                // built so far.
                val buffer = secondary as Ref.ObjectRef<String>
                val dialog = tertiary as CenterKeyDialog
                val channel = callback as (String) -> Unit
                val textView = display as TextView
                // In masked mode every character is shown as a bullet
                when (key) {
                    "Clear" -> {
                        buffer.element = ""
                        textView.text = if (launchAsync) "\u2022".repeat(buffer.element.length) else buffer.element
                        return
                    }
                    "Delete" -> {
                        // Delete on an empty buffer leaves it empty.
                        buffer.element = buffer.element.dropLast(1)
                        textView.text = if (launchAsync) "\u2022".repeat(buffer.element.length) else buffer.element
                        return
                    }
                    "Done" -> {
                        dialog.dismiss()
                        // The trimmed text goes to the callback after the dialog is dismissed,
                        // while the buffer itself keeps any surrounding spaces.
                        channel.invoke(buffer.element.trim())
                        textView.text = if (launchAsync) "\u2022".repeat(buffer.element.length) else buffer.element
                        return
                    }
                    "Space" -> {
                        buffer.element = (buffer.element + " ").take(120)
                        textView.text = if (launchAsync) "\u2022".repeat(buffer.element.length) else buffer.element
                        return
                    }
                }
                // Ordinary keys append and then truncate. Masked input holds at most 4 characters,
                // so with "1234" another key leaves it unchanged, while plain input stops at 120.
                buffer.element = (buffer.element + key).take(if (launchAsync) 4 else 120)
                textView.text = if (launchAsync) "\u2022".repeat(buffer.element.length) else buffer.element
            }
        }
    }
}
