package app.cast

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.epg2.CenterKeyDialog
import app.ui.DialogHelper
import j1.D_2
import kotlin.jvm.internal.Ref

/**
 * Two uses in one listener: the first constructor sets mode 0, which leads to the remote control;
 * the second sets mode 1, a key of an on-screen keyboard. The fields hold different types per
 * mode.
 */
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
        secondary: j.k,
        tertiary: Function1<*, *>,
        display: Activity,
        callback: () -> Unit
    ) {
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
                val hostActivity = secondary as j.k
                // Without launchAsync the dialog is dismissed before the remote control opens;
                // otherwise PlayOnTvCoroutine is launched on hostActivity's lifecycleScope and
                // gets the dialog.
                if (!launchAsync) {
                    dialog.dismiss()
                    DialogHelper.showRemoteControl(hostActivity, "TV Remote Control")
                } else {
                    D_2.w(hostActivity.lifecycleScope, null, null,
                        PlayOnTvCoroutine(tertiary as Function1<*, *>, activity, dialog, hostActivity, callback as () -> Unit, null), 3)
                }
            }
            else -> {
                // Here launchAsync doubles as the masked flag; the text lives in a Ref so
                // listeners sharing it edit the same buffer.
                val key = primary as String
                val buffer = secondary as Ref.ObjectRef<String>
                val dialog = tertiary as CenterKeyDialog
                val channel = callback as (String) -> Unit
                val textView = display as TextView
                // In masked mode every character is shown as a bullet
                when (key) {
                    "Clear" -> {
                        buffer.element = ""
                        textView.text = if (launchAsync) i1.s_2.m0(buffer.element.length, "\u2022") else buffer.element
                        return
                    }
                    "Delete" -> {
                        buffer.element = i1.k.w0(1, buffer.element)
                        textView.text = if (launchAsync) i1.s_2.m0(buffer.element.length, "\u2022") else buffer.element
                        return
                    }
                    "Done" -> {
                        // The dialog is dismissed before the text is delivered, and the buffer is
                        // kept.
                        dialog.dismiss()
                        channel.invoke(i1.k.h1(buffer.element).toString())
                        textView.text = if (launchAsync) i1.s_2.m0(buffer.element.length, "\u2022") else buffer.element
                        return
                    }
                    "Space" -> {
                        buffer.element = i1.k.f1(120, buffer.element + " ")
                        textView.text = if (launchAsync) i1.s_2.m0(buffer.element.length, "\u2022") else buffer.element
                        return
                    }
                }
                // Key labels not handled above are appended whole, passing 4 when masked and 120
                // otherwise.
                buffer.element = i1.k.f1(if (launchAsync) 4 else 120, buffer.element + key)
                textView.text = if (launchAsync) i1.s_2.m0(buffer.element.length, "\u2022") else buffer.element
            }
        }
    }
}
