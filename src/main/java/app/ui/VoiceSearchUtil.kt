package app.ui

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.remote.CallbackClickListener
import kotlin.jvm.internal.Ref
import java.util.Locale
import tv.mitalin.iptv.R

/**
 * Voice search helpers: the microphone button, launching the speech
 * recognizer and reading back its result.
 */
object VoiceSearchUtil {

    /**
     * Creates a microphone button for voice search.
     * The button has a circular background and is focusable on TV devices.
     */
    fun createVoiceSearchButton(
        activity: android.app.Activity,
        editText: EditText,
        sizeDp: Int,
        voicePrompt: String,
        onComplete: (String) -> Any?
    ): ImageView {
        return buildMicButton(sizeDp, { startVoiceRecognition(activity, null, editText, voicePrompt, onComplete) }, activity)
    }

    /**
     * Builds the microphone ImageView with styling and focus behaviour.
     * The [onClick] lambda is called when the button is clicked.
     */
    fun buildMicButton(
        sizeDp: Int,
        onClick: () -> Unit,
        activity: android.app.Activity
    ): ImageView {
        val density = activity.resources.displayMetrics.density
        // Example: sizeDp 48 at density 2.0 gives a 96 px square, 16 px padding and a 12 px start
        // margin; toInt drops fractions.
        val buttonSizePx = (sizeDp * density).toInt()
        val paddingPx = (8 * density).toInt()

        return ImageView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(buttonSizePx, buttonSizePx).apply {
                gravity = Gravity.CENTER_VERTICAL
                marginStart = (6 * density).toInt()
            }
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            setImageResource(R.drawable.ic_mic)
            // The icon is tinted white at about 80% opacity, and the #22FFFFFF oval behind it is a
            // faint white.
            setColorFilter(Color.parseColor("#CCFFFFFF"))
            contentDescription = "Voice search"
            isClickable = true
            // Focusable only on TV devices (television UI mode or TV/leanback features).
            val uiModeManager = activity.getSystemService("uimode") as? UiModeManager
            val packageManager = activity.packageManager
            // A missing UiModeManager counts as not television, but the two feature checks still
            // apply.
            isFocusable = (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                packageManager.hasSystemFeature("android.software.leanback") ||
                packageManager.hasSystemFeature("android.hardware.type.television")
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#22FFFFFF"))
            }
            onFocusChangeListener = FocusHighlightListener(this, density)
            setOnClickListener(CallbackClickListener(onClick, 7))
        }
    }

    /**
     * Returns the first non-blank candidate, trimmed, from a
     * `RecognizerIntent.EXTRA_RESULTS` payload, or `null` if the activity
     * didn't return a usable result.
     */
    fun parseSpeechResult(data: Intent?, resultCode: Int): String? {
        // A cancelled or failed recognizer yields null.
        if (resultCode != Activity.RESULT_OK || data == null) return null
        val results = data.getStringArrayListExtra("android.speech.extra.RESULTS") ?: return null
        // Example: ["", "  ", " play news "] returns "play news"; a list of only blank entries
        // returns null.
        val firstNonEmpty = results.firstOrNull { candidate -> !candidate.isBlank() } ?: return null
        return firstNonEmpty.trim().toString()
    }

    /**
     * Hides the soft keyboard and starts the Android speech recognition
     * activity; shows a toast when it can't be launched.
     */
    fun startVoiceRecognition(
        activity: android.app.Activity,
        activityResultAttacher: ActivityResultLauncher<Intent>?,
        focusedView: View?,
        voicePrompt: String,
        onComplete: (String) -> Any?
    ) {
        val host = activity
        // A finishing or destroyed activity gets neither a launch nor a toast.
        if (host.isFinishing || host.isDestroyed) {
            return
        }

        // Use the explicit target view when supplied, else the focused view or the window's decor view.
        runCatching {
            // Any failure while hiding the keyboard is swallowed so the recognizer is still
            // attempted.
            val imm = activity.getSystemService("input_method") as? android.view.inputmethod.InputMethodManager
            val focusView = focusedView ?: activity.currentFocus ?: activity.window?.decorView
            val token = focusView?.windowToken
            if (token != null && imm != null) {
                imm.hideSoftInputFromWindow(token, 0)
            }
            Unit
        }

        val intent = android.content.Intent("android.speech.action.RECOGNIZE_SPEECH").apply {
            putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
            putExtra("android.speech.extra.LANGUAGE", Locale.getDefault().toLanguageTag())
            putExtra("android.speech.extra.PARTIAL_RESULTS", true)
            // At most 3 candidates are requested, and parseSpeechResult keeps only the first
            // non-blank one.
            putExtra("android.speech.extra.MAX_RESULTS", 3)
            putExtra("android.speech.extra.PROMPT", voicePrompt)
        }

        // An exception while resolving counts the same as no matching recognizer.
        val canHandleVoiceSearch = runCatching {
            intent.resolveActivity(activity.packageManager) != null
        }.getOrDefault(false)

        val launchRunnable = { launchRecognizer(activity, activityResultAttacher, intent, onComplete) }
        if (canHandleVoiceSearch) {
            // The launch runs on the main thread 90 ms after this method returns, not inline.
            mainHandler.postDelayed({
                if (!launchRunnable()) {
                    Toast.makeText(activity, "Voice search is not available on this device.", Toast.LENGTH_SHORT).show()
                }
            }, 90L)
        } else {
            // Without a resolved recognizer the launch is still tried directly; it must return a
            // Boolean, and false shows the toast.
            val result = launchRunnable.invoke()
            if (!result) {
                Toast.makeText(activity, "Voice search is not available on this device.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Starts the recognizer through [launcher], the screen's own registered launcher whose
     * callback reads the result; without one, a one-shot launcher is registered that hands the
     * recognised text to [onText] and unregisters itself. False when no recognizer could start.
     */
    fun launchRecognizer(activity: Activity, launcher: ActivityResultLauncher<Intent>?, intent: Intent, onText: (String) -> Any?): Boolean =
        runCatching {
            if (launcher != null) {
                launcher.launch(intent)
            } else {
                val launcherRef = Ref.ObjectRef<ActivityResultLauncher<Intent>?>()
                launcherRef.element = (activity as ComponentActivity).activityResultRegistry.register(
                    "voice_search_${System.nanoTime()}",
                    ActivityResultContracts.StartActivityForResult(),
                    MultiEventListener({ text: String -> onText(text); Unit }, launcherRef),
                )
                launcherRef.element!!.launch(intent)
            }
            true
        }.getOrDefault(false)

    /**
     * Reads a recognizer result delivered to a screen's own launcher: the recognised text
     * replaces the query in [searchInput] on [handler]'s thread, with the cursor at its end.
     */
    fun handleVoiceSearchResult(activity: Activity, resultCode: Int, data: Intent?, searchInput: EditText, handler: Handler) {
        val text = parseSpeechResult(data, resultCode) ?: return
        handler.post {
            if (!activity.isFinishing && !activity.isDestroyed) {
                searchInput.setText(text)
                searchInput.setSelection(text.length)
            }
        }
    }

    /** Main-thread handler used to delay the recognizer launch. */
    val mainHandler: Handler = Handler(Looper.getMainLooper())
}
