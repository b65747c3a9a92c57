/*
 * Zero-argument callback that passes one keypad digit, the verify action, the PIN view and the
 * shared PIN buffer to PinPromptActivity.onDigitEntered.
 */
package app.dialog

import android.widget.TextView
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.parental.PinPromptActivity

class PinKeyAction(private val digit: Char, private val pinKey: PinVerifyAction, private val pinView: TextView, private val pinBuffer: StringBuilder) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        PinPromptActivity.onDigitEntered(digit, pinKey, pinView, pinBuffer)
    }
}
