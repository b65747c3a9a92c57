package app.player

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.DialogCallback
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * The subtitle colour choices and the small row builders of the subtitle style panel. Each row
 * writes through its setter and then calls onChanged so the preview can redraw.
 */
object SubtitleStyles {

    @JvmField
    val textColors = listOf(
        ColorOption("White", Color.WHITE),
        ColorOption("Yellow", Color.YELLOW),
        ColorOption("Cyan", Color.CYAN),
        ColorOption("Green", Color.GREEN),
        ColorOption("Black", Color.BLACK),
    )

    @JvmField
    val backgroundColors = listOf(
        ColorOption("None", Color.TRANSPARENT),
        ColorOption("Black", Color.BLACK),
        ColorOption("Semi-transparent black", 0x80000000.toInt()),
        ColorOption("Dark grey", Color.DKGRAY),
    )

    @JvmField
    val outlineColors = listOf(
        ColorOption("Black", Color.BLACK),
        ColorOption("White", Color.WHITE),
        ColorOption("Dark grey", Color.DKGRAY),
    )

    /**
     * The add-on player's "Subtitle Style…" dialog: the style rows of [DialogCallback] (kind 2)
     * over the player's subtitle settings. [onChanged] runs after each change so the player can
     * restyle its subtitles; [onClosed] runs once the dialog closes.
     */
    @JvmStatic
    fun showDialog(activity: AddonPlayerActivity, onChanged: () -> Unit, onClosed: () -> Unit) {
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8))
        }
        val rows = kotlin.jvm.internal.Ref.ObjectRef<DialogCallback>()
        rows.element = DialogCallback(container, activity.playback, activity, false, onChanged, rows)
        rows.element.invoke(0)
        val dialog = android.app.AlertDialog.Builder(activity)
            .setTitle("Subtitle Style")
            .setView(android.widget.ScrollView(activity).apply { addView(container) })
            .setPositiveButton("Done", null)
            .create()
        dialog.setOnDismissListener { onClosed() }
        dialog.show()
    }

    /** The label of a stored colour; a colour that is in no list is shown as its hex value. */
    @JvmStatic
    fun colorName(color: Int): String =
        (textColors + backgroundColors + outlineColors).firstOrNull { it.color == color }?.label
            ?: String.format("#%08X", color)

    @JvmStatic
    fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /** A row with a value and minus/plus buttons that step it by 5. */
    @JvmStatic
    fun addStepperRow(activity: Activity, container: LinearLayout, onChanged: () -> Unit, label: String, getter: () -> Int, setter: (Int) -> Unit) {
        val value = TextView(activity).apply { setTextColor(Color.WHITE) }
        fun refresh() { value.text = getter().toString() }
        val row = baseRow(activity, label)
        row.addView(stepButton(activity, "\u2212") { setter(getter() - 5); refresh(); onChanged() })
        row.addView(value)
        row.addView(stepButton(activity, "+") { setter(getter() + 5); refresh(); onChanged() })
        refresh()
        container.addView(row)
    }

    /** A row that flips a boolean on each press; the subtitle line is optional. */
    @JvmStatic
    fun addToggleRow(activity: Activity, container: LinearLayout, onChanged: () -> Unit, label: String, value: Boolean, subtitle: String?, setter: (Boolean) -> Unit) {
        var current = value
        val state = TextView(activity).apply { setTextColor(Color.WHITE) }
        fun refresh() { state.text = if (current) "On" else "Off" }
        val row = baseRow(activity, if (subtitle == null) label else "$label\n$subtitle")
        row.addView(state)
        row.setOnClickListener {
            current = !current
            setter(current)
            refresh()
            onChanged()
        }
        refresh()
        container.addView(row)
    }

    /** A row that moves to the next colour of options on each press. */
    @JvmStatic
    fun addCyclingRow(activity: Activity, container: LinearLayout, onChanged: () -> Unit, label: String, options: List<ColorOption>, getter: () -> Int, setter: (Int) -> Unit) {
        val state = TextView(activity).apply { setTextColor(Color.WHITE) }
        fun refresh() { state.text = colorName(getter()) }
        val row = baseRow(activity, label)
        row.addView(state)
        row.setOnClickListener {
            // An unknown stored colour starts the cycle at the first option.
            val index = options.indexOfFirst { it.color == getter() }
            setter(options[(index + 1) % options.size].color)
            refresh()
            onChanged()
        }
        refresh()
        container.addView(row)
    }

    private fun baseRow(activity: Activity, label: String): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
        isClickable = true
        setPadding(dp(activity, 14), dp(activity, 7), dp(activity, 14), dp(activity, 7))
        addView(TextView(activity).apply {
            text = label
            setTextColor(Color.WHITE)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun stepButton(activity: Activity, text: String, onClick: () -> Unit): TextView = TextView(activity).apply {
        this.text = text
        setTextColor(Color.WHITE)
        isFocusable = true
        setPadding(dp(activity, 12), 0, dp(activity, 12), 0)
        setOnClickListener { onClick() }
    }
}
