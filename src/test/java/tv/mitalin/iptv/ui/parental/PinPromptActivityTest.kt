/*
 * Robolectric tests check the PIN prompt activity against a family PIN of 2580. Setup grants the
 * entitlement, zeroes the settings timestamps and stores that PIN. Each test builds the activity,
 * enters a PIN through the keyboard field or the on-screen keypad, and then runs the main looper
 * until the activity finishes or shows its error. The keyboard tests must write the input-method
 * preference before the activity is built.
 */
package tv.mitalin.iptv.ui.parental

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.TestEntitlement

/** Job 2: the PIN prompt screen lets the right family PIN through and refuses a wrong one. */
@RunWith(RobolectricTestRunner::class)
class PinPromptActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun familyPinIsSet() {
        TestEntitlement.grant(context)
        IptvSettings.lastWriteMillis = 0L
        IptvSettings.lastRefreshMillis = 0L
        // The PIN that all three tests enter; 1111 in the wrong-PIN test differs from it.
        ParentalPinStore(context).setPin("2580")
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls for up to 30 seconds of real time, and a timeout does not fail, so the caller's
        // assertion reports it. Each turn runs 100 ms of the main looper's queued work, then
        // sleeps 20 ms so that background work can post its result. The final idle runs whatever
        // was posted after the condition became true.
        val end = System.currentTimeMillis() + 30_000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Keyboard entry (pin_input_method 1): the PIN field and its submit button. */
    private fun openWithKeyboard(): PinPromptActivity {
        // commit writes the value synchronously, and this happens before the activity is built.
        ParentalPinStore(context).lockPrefs.edit().putInt("pin_input_method", 1).commit()
        return Robolectric.buildActivity(PinPromptActivity::class.java).setup().get()
    }

    @Test
    fun theRightPinUnlocksAndReturnsOk() {
        val prompt = openWithKeyboard()
        prompt.findViewById<EditText>(R.id.pin_input).setText("2580")
        prompt.findViewById<Button>(R.id.submit_button).performClick()
        // The check may finish after the click returns, hence the wait before the assertion.
        waitFor { prompt.isFinishing }
        assertTrue(prompt.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).resultCode)
    }

    @Test
    fun aWrongPinIsRefusedAndSaysSo() {
        val prompt = openWithKeyboard()
        val error = prompt.findViewById<TextView>(R.id.error_text)
        prompt.findViewById<EditText>(R.id.pin_input).setText("1111")
        prompt.findViewById<Button>(R.id.submit_button).performClick()
        waitFor { error.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(prompt.getString(R.string.pin_incorrect), error.text.toString())
        // A wrong PIN leaves the prompt open.
        assertFalse(prompt.isFinishing)
    }

    @Test
    fun theKeypadChecksTheFourthDigit() {
        // Default input method: the field and button give way to the keypad.
        val prompt = Robolectric.buildActivity(PinPromptActivity::class.java).setup().get()
        assertEquals(View.GONE, prompt.findViewById<View>(R.id.pin_input).visibility)
        val container = prompt.findViewById<android.widget.LinearLayout>(R.id.pin_container)
        // findViewsWithText also matches text that only contains the label, so the filter keeps
        // only a Button whose text is exactly that label.
        fun key(label: String): View {
            val found = ArrayList<View>()
            container.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
            return found.first { it is Button && (it as Button).text.toString() == label }
        }
        // There is no submit click here: the fourth digit alone starts the check.
        for (digit in "2580") key(digit.toString()).performClick()
        waitFor { prompt.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).resultCode)
    }
}
