/*
 * Asks for the parental PIN either through an on-screen keypad or through a text field with a
 * submit button, chosen by the pin_input_method value in ParentalPinStore's lockPrefs. onCreate
 * applies the appearance theme and inflates the layout. Off television it then wraps the layout in
 * a ScrollView and sizes its card through fitLayoutToScreen, which onConfigurationChanged repeats.
 * In keypad mode the buttons feed a shared StringBuilder through the companion's onDigitEntered,
 * which hands each completed four-digit PIN to a PinVerifyAction and then clears the entry, while
 * refreshDisplay redraws the dot row after every change.
 */
package tv.mitalin.iptv.ui.parental

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.host.HostActivity
import app.dialog.PinVerifyAction
import app.ui.AppearanceHelper
import app.ui.ViewActionListener
import tv.mitalin.iptv.R
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.util.DisplayHelper

class PinPromptActivity : HostActivity() {

    /**
     * Can run more than once: a root that is already a ScrollView is reused rather than wrapped
     * again, so a later call only recomputes the card's width and padding. It returns silently
     * when content has no child or the scroll's first child is not a LinearLayout.
     */
    fun fitLayoutToScreen() {
        // Off TV, wraps the single root in a ScrollView and sizes the existing card:
        // 420dp wide on larger screens, full width otherwise.
        if (DisplayHelper.isNotTelevision(this)) {
            val content = findViewById<ViewGroup>(android.R.id.content) ?: return
            val existing = content.getChildAt(0) ?: return
            val scroll = (existing as? ScrollView) ?: run {
                content.removeView(existing)
                ScrollView(this).apply {
                    isFillViewport = true
                    setBackgroundColor(Color.parseColor("#0B0E11"))
                    addView(existing, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER,
                    ))
                }.also { content.addView(it) }
            }
            val card = (scroll.getChildAt(0) as? LinearLayout) ?: return
            // True on medium or larger screens, which select the 420dp width and 28dp padding;
            // otherwise the card fills the width with 24dp padding.
            val compact = DisplayHelper.isMediumOrLarger(this)
            val lp = (card.layoutParams as? FrameLayout.LayoutParams)
                ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            lp.width = if (compact) dpToPx(420) else FrameLayout.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.CENTER
            card.layoutParams = lp
            val padding = dpToPx(if (compact) 28 else 24)
            card.setPadding(padding, padding, padding, padding)
        }
    }
    /**
     * Converts dp with the current display density and truncates toward zero, e.g. 64dp at density
     * 2.625 gives 168.0 and so 168px.
     */
    fun dpToPx(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        resources.displayMetrics,
    ).toInt()

    companion object {
        const val MODE_DEFAULT = 0

        /**
         * Handles a digit key press for the PIN keypad.
         */
        fun onDigitEntered(digit: Char, verify: PinVerifyAction, display: TextView, pinBuilder: StringBuilder) {
            // A builder already holding four digits is cleared first, so the new digit starts a
            // fresh entry instead of becoming a fifth.
            if (pinBuilder.length >= 4) pinBuilder.setLength(0)
            pinBuilder.append(digit)
            refreshDisplay(pinBuilder, display)
            // The fourth digit triggers verification at once with no submit step; for example
            // pressing 1, 2, 3, 4 calls verify with "1234".
            if (pinBuilder.length == 4) {
                val pin = pinBuilder.toString()
                verify(pin)
                // The entry is cleared and redrawn after verify returns, whatever it decided, so
                // the next digit begins a new PIN.
                pinBuilder.setLength(0)
                refreshDisplay(pinBuilder, display)
            }
        }

        /**
         * Refreshes the PIN display with the current keypad input.
         */
        fun refreshDisplay(pinBuilder: StringBuilder, display: TextView) {
            // Always four symbols joined by three spaces, filled ones for typed digits: with two
            // digits entered it shows two filled then two empty circles.
            display.text = (0 until 4).joinToString("   ") { index ->
                if (index < pinBuilder.length) "●" else "○"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // CRITICAL: apply appearance theme BEFORE super.onCreate()
        val app = AppearanceHelper.loadAppearance(this)
        AppearanceHelper.applyTheme(this, app.theme)
        super.onCreate(savedInstanceState)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, applyInsets = true)
        }
        setContentView(R.layout.activity_pin_prompt)
        // Must follow setContentView, since it reads the inflated root from android.R.id.content.
        fitLayoutToScreen()

        val parentalControl = ParentalPinStore(this)
        val pinInput = findViewById<EditText>(R.id.pin_input)
        val submitButton = findViewById<Button>(R.id.submit_button)
        val errorText = findViewById<TextView>(R.id.error_text)
        // A shared flag marks a check in flight, so the verify actions it is passed to can change it.
        val retryCount = Ref.BooleanRef()

        // pin_input_method: 0 (default) = on-screen keypad only; any other value keeps the
        // text field and its submit button.
        val pinInputMethod = parentalControl.lockPrefs.getInt("pin_input_method", 0)
        val isDefaultMode = (pinInputMethod == MODE_DEFAULT)


        // Keypad mode hides the text field and its button and builds the keypad in code; the other
        // branch leaves both visible and wires the button instead.
        if (isDefaultMode) {
            // MODE_DEFAULT: Hide PIN EditText and button, use ONLY keypad
            pinInput.visibility = View.GONE
            submitButton.visibility = View.GONE

            // Get verify PIN action
            val verifyPinAction = PinVerifyAction(retryCount, this, parentalControl, errorText)

            // Access the existing root layout to add keypad
            val rootView: View? = findViewById<View>(android.R.id.content)
            val container: LinearLayout? = rootView?.findViewById<LinearLayout>(R.id.pin_container)

            // The keypad is built only when the layout holds a pin_container LinearLayout.
            if (container != null) {
                val pinBuilder = StringBuilder()

                // PIN Display (visual feedback for entered digits)
                val pinDisplay = findViewById<TextView>(R.id.error_text)
                // Added to the container before the keypad so the dot row appears above it; it
                // starts as four empty circles.
                val displayView = TextView(this).apply {
                    textSize = 22f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    setPadding(0, 0, 0, dpToPx(14))
                    refreshDisplay(pinBuilder, this)
                }
                container.addView(displayView)

                // Number keypad grid: rows of three for 1-9, then backspace, 0 and a spacer
                val keypadContainer = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                }

                var currentRow = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                }

                val digits = listOf('1', '2', '3', '4', '5', '6', '7', '8', '9')
                digits.forEachIndexed { index, digit ->
                    val btn = createKeypadButton({ onDigitEntered(digit, verifyPinAction, displayView, pinBuilder) }, digit.toString())
                    currentRow.addView(btn)

                    // True at indexes 2, 5 and 8, so the digits form rows 1-3, 4-6 and 7-9 and
                    // each full row is added in order.
                    if ((index + 1) % 3 == 0) {
                        keypadContainer.addView(currentRow)
                        currentRow = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                        }
                    }
                }

                // Bottom row: backspace, 0 and a spacer
                val bottomRow = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    // Backspace drops the last digit and redraws; on an empty entry it does
                    // nothing.
                    addView(createKeypadButton({ if (pinBuilder.isNotEmpty()) { pinBuilder.setLength(pinBuilder.length - 1); refreshDisplay(pinBuilder, displayView) } }, "⌫"))
                    addView(createKeypadButton({ onDigitEntered('0', verifyPinAction, displayView, pinBuilder) }, "0"))
                    // Same 64dp size and 6dp margins as a keypad button, so 0 sits in the middle
                    // column under 8.
                    addView(View(this@PinPromptActivity).apply {
                        layoutParams = LinearLayout.LayoutParams(dpToPx(64), dpToPx(64)).apply {
                            setMargins(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6))
                        }
                    }) // Spacer for alignment
                }
                keypadContainer.addView(bottomRow)
                container.addView(keypadContainer)

            }
        } else {
            // Keyboard mode: Submit button handles validation
            submitButton.setOnClickListener(ViewActionListener(pinInput, retryCount, this, parentalControl, errorText, 6))
        }
    }

    /** Creates a styled keypad button */
    fun createKeypadButton(onClick: () -> Unit, label: String): Button {
        // Each button is 64dp square with 6dp margins on every side, so one cell takes 76dp and a
        // row of three takes 228dp.
        val buttonSize = dpToPx(64)
        return Button(this).apply {
            text = label
            textSize = 20f
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(8).toFloat()
                setColor(Color.parseColor("#1A2330"))
                setStroke(dpToPx(1), Color.parseColor("#31434E"))
            }
            // Focusable so remote or keyboard focus can move between the keys.
            isFocusable = true
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(buttonSize, buttonSize).apply {
                setMargins(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6))
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, applyInsets = true)
            // Recomputes the card size for the new configuration; the ScrollView from the first
            // call is reused, so this does not nest another wrapper.
            fitLayoutToScreen()
        }
    }
}
