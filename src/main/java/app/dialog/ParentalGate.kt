/*
 * Builds a family PIN keypad dialog entirely in code and decides whether a profile may open a
 * section. showPinDialog first needs a stored PIN. It shares mutable refs (entered PIN and two
 * flags) between every key's click listener and the kind 0 DismissHandler, wires D-pad focus
 * across the 4×3 grid, then shows and sizes the window. checkAccess shows a block reason, allows
 * the section, asks for a PIN through showPinDialog, or shows a per-section refusal. An accepted
 * PIN, recorded in IptvSettings, opens a window that lets later checkAccess calls skip the prompt.
 */
package app.dialog

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.kotlin.SupportUtils
import app.ui.MultiActionClickListener
import app.ui.PinPromptAction
import app.host.HostActivity
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.util.DisplayHelper

object ParentalGate {
    /** True while a PIN dialog is on screen. */
    @Volatile
    var unlocked: Boolean = false

    /** Shows the family PIN keypad. [onPinCorrect] runs after an accepted PIN, [onCancel] when the
     * dialog is dismissed without one. */
    fun showPinDialog(activity: HostActivity, onPinCorrect: () -> Unit, onCancel: () -> Any? = EmptyAction, accountGate: Boolean = true) {
        // With no stored PIN, only a message screen appears and no dialog is built.
        val compact = ParentalPinStore(activity)
        if (!compact.hasPin()) {
            SupportUtils.showMessageScreen(activity, "A parent must set a family PIN before unlocking this content.")
            return
        }
        // Focus goes back to this view when the dialog is dismissed without a PIN.
        val previousFocus = activity.currentFocus
        val dialog = Dialog(activity)
        val dp = activity.resources.displayMetrics.density
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        val pad = (28 * dp).toInt()
        val padV = (24 * dp).toInt()
        container.setPadding(pad, padV, pad, padV)
        val corner = (12 * dp).toInt()
        container.background = GradientDrawable().apply {
            setColor(Color.parseColor("#101820"))
            cornerRadius = corner.toFloat()
        }
        val title = TextView(activity).apply {
            text = "Enter family PIN"
            textSize = 22f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        // Shows the lock countdown and the wrong-PIN messages.
        val pinInput = TextView(activity).apply {
            textSize = 15f
            setTextColor(Color.parseColor("#A8BBC4"))
            gravity = Gravity.CENTER
            setPadding(0, corner, 0, corner)
        }
        container.addView(title)
        container.addView(pinInput)

        // Refs let the lambdas and listeners share one entered PIN, which starts empty, and two
        // flags that each of them can change.
        val pin = Ref.ObjectRef<Any?>()
        pin.element = ""
        val cancelled = Ref.BooleanRef()
        // unlocked2 also goes to the DismissHandler, which runs onCancel only if this flag is
        // still false when the dialog closes.
        val unlocked2 = Ref.BooleanRef()
        val keys = mutableListOf<TextView>()

        val remaining = compact.remainingLockSeconds()
        // During an active lockout, the status line opens with the countdown instead of staying
        // blank.
        if (remaining > 0) pinInput.text = "Try again in ${compact.remainingLockSeconds()}s"

        val modeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Any one of the three checks marks the device as TV. That result only decides whether
        // keys stay focusable in touch mode.
        val isTv = modeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || activity.packageManager.hasSystemFeature("android.software.leanback")
            || activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        // Twelve keys in row order: indices 0–8 are digits 1–9, then 9 is Delete, 10 is 0 and 11
        // is Cancel. The focus wiring below depends on this order.
        val keyRows = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("Delete", "0", "Cancel")
        )

        keyRows.forEach { row ->
            val rowLayout = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }
            row.forEach { label ->
                val key = TextView(activity).apply {
                    id = View.generateViewId()
                    text = label
                    // Word labels use a smaller text size than the digits.
                    textSize = if (label.length > 1) 15f else 22f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    isFocusable = true
                    isFocusableInTouchMode = isTv
                    background = ContextCompat.getDrawable(activity, R.drawable.selectable_item_background)
                    // Every key gets its own listener built from its label and the same shared
                    // dialog, refs, store and callbacks.
                    setOnClickListener(MultiActionClickListener(label, dialog, cancelled, compact, pinInput, pin, activity, unlocked2, onPinCorrect, accountGate))
                }
                keys.add(key)
                // Each key is 78×54 dp with 4 dp margins on every side, for example 156×108 px at
                // density 2.
                rowLayout.addView(key, LinearLayout.LayoutParams(
                    (78 * dp).toInt(), (54 * dp).toInt()
                ).apply { setMargins((4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt()) })
            }
            container.addView(rowLayout)
        }

        // D-pad navigation across the 3-column keypad grid.
        keys.forEachIndexed { index, key ->
            val column = index % 3
            // At a grid edge a key points to itself, so D-pad focus stays inside the keypad. Key
            // "5" (index 4) goes left to 3, right to 5, up to 1 and down to 7. Key "0" (index 10)
            // goes up to 7, and since 13 is past the last index 11, down stays on itself.
            key.nextFocusLeftId = keys[if (column == 0) index else index - 1].id
            key.nextFocusRightId = keys[if (column == 2) index else index + 1].id
            key.nextFocusUpId = keys[if (index < 3) index else index - 3].id
            key.nextFocusDownId = keys[if (index + 3 > keys.lastIndex) index else index + 3].id
        }

        // Registers an observer that holds this dialog with the activity's lifecycle.
        activity.lifecycle.addObserver(DialogLifecycleObserver(dialog, 0))
        dialog.setContentView(container)
        dialog.setOnDismissListener(DismissHandler(unlocked2, activity, previousFocus, onCancel, 0))
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The flag is set just before show, and the kind 0 DismissHandler clears it on dismiss.
        unlocked = true
        dialog.show()
        // The window is sized after show. It is 340 dp wide, and off TV it is capped at screen
        // width minus 32 dp but never below 1 px. At density 1 on a 360 px screen the cap is 328,
        // so the width becomes 328.
        dialog.window?.let { window ->
            var width = DisplayHelper.dpToPx(activity, 340)
            if (!DisplayHelper.isTelevision(activity)) {
                val screenWidth = DisplayHelper.getScreenWidth(activity) - DisplayHelper.dpToPx(activity, 32)
                if (width > screenWidth) width = if (screenWidth < 1) 1 else screenWidth
            }
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Initial focus lands on key "1".
        keys.first().requestFocus()
    }

    /**
     * Runs onAllowed directly or after an accepted PIN. Otherwise it shows either a block reason
     * or a message that this profile cannot open the section.
     */
    fun checkAccess(activity: HostActivity, section: String, onAllowed: () -> Unit) {
        // A block reason stops here before any profile policy is checked.
        SupportUtils.getParentalBlockReason(activity)?.let { reason ->
            SupportUtils.showMessageScreen(activity, reason)
            return
        }
        if (ParentalControl(activity).activePolicy().permits(section)) {
            val policy = ParentalControl(activity).activePolicy()
            var needsPin = false
            // needsPin becomes true only when the active profile differs from the one recorded at
            // the last accepted PIN and that unlock window has ended. After an accept at elapsed
            // time 1,000,000 ms, the window lasts until 1,600,000, so another profile needs a PIN
            // at 1,700,000 but not at 1,200,000.
            if (policy.pinEnter) {
                val activeProfile = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                    .getString("active_profile", "Default") ?: "Default"
                if (IptvSettings.lastSourceTag != activeProfile && SystemClock.elapsedRealtime() >= IptvSettings.lastWriteMillis) {
                    needsPin = true
                }
            }
            // An accepted PIN opens an unlock window during which unrated content needs no PIN.
            if (!needsPin && (policy.unrated != "pin" || SystemClock.elapsedRealtime() < IptvSettings.lastRefreshMillis)) {
                onAllowed.invoke()
                return
            }
            // A PIN prompt follows, with onAllowed as the success action and a PinPromptAction as
            // the cancel callback.
            showPinDialog(activity, onAllowed, onCancel = PinPromptAction(activity, 1), accountGate = false)
            return
        }
        // Any section name not listed here is reported as Live TV.
        val label = when (section) {
            "series" -> "Series"
            "vod" -> "Movies"
            "servers" -> "Servers"
            "addons" -> "Add-ons"
            else -> "Live TV"
        }
        SupportUtils.showMessageScreen(activity, "This profile cannot open $label.")
    }
}
