/*
 * Builds a card-style dialog from an AlertDialogBuilder: an optional title, a scrolling body, and
 * a row or column of action buttons below. The body holds the message, the custom view and a
 * selectable list. The constructor builds the whole view tree once and keeps each action button by
 * its id, so getButton can find it later. Every list entry and action button runs its handler and
 * then dismisses the dialog. show() sizes and centers the window each time the dialog appears.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.ui.DialogHelper.createButtonView
import app.ui.DialogHelper.createRoundedBackground
import app.ui.DialogHelper.dpToPixels
import app.ui.AppearanceHelper.resolveColorWithFallback
import tv.mitalin.iptv.R
import tv.mitalin.iptv.util.DisplayHelper

class OptionsDialog(context: Context, builder: AlertDialogBuilder) : Dialog(context, R.style.Theme_Mitalin_Dialog) {

    private val root: ScaledDialogLayout = ScaledDialogLayout(context, this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_dialog_card)
        clipToOutline = true
        setPadding(dpToPixels(context, 16), dpToPixels(context, 16), dpToPixels(context, 16), dpToPixels(context, 12))
        // Focusable in touch mode so that show() can give the card itself the initial focus.
        isFocusableInTouchMode = true
    }

    /**
     * Filled only by the options loop below, keyed by option id in insertion order; getButton
     * reads it.
     */
    private val buttonViews = LinkedHashMap<Int, TextView>()

    init {
        builder.title?.let { titleText ->
            val titleView = TextView(context).apply {
                text = titleText
                textSize = 19f
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                maxLines = 3
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, 0, 0, dpToPixels(context, 14))
            }
            root.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        val contentContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        builder.message?.let { message ->
            val messageView = TextView(context).apply {
                text = message
                textSize = 14f
                setTextColor(Color.rgb(156, 163, 175))
                setPadding(0, 0, 0, dpToPixels(context, 12))
            }
            contentContainer.addView(messageView)
        }

        builder.customView?.let { customView ->
            contentContainer.addView(customView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        builder.buttons?.let { buttons ->
            buttons.forEachIndexed { index, label ->
                val btn = createButtonView(context, label).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    // Only the entry whose position equals selectedIndex gets accent text on an
                    // accent surface; if no position matches, none is highlighted.
                    if (index == builder.selectedIndex) {
                        setTextColor(resolveColorWithFallback(context, R.attr.themeAccent, Color.rgb(0, 229, 255)))
                        background = createRoundedBackground(context, resolveColorWithFallback(context, R.attr.themeAccentSurface, -15584963))
                    }
                    setOnClickListener {
                        // The handler receives the entry's position and runs before the dialog
                        // closes.
                        builder.onButtonClick?.invoke(index)
                        dismiss()
                    }
                }
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.bottomMargin = dpToPixels(context, 4)
                contentContainer.addView(btn, lp)
            }
        }

        val scrollView = ScrollView(context).apply {
            isFillViewport = false
            isVerticalScrollBarEnabled = false
            clipToPadding = false
            addView(contentContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Zero height with weight 1 lets the scroll view take only the space left over, so long
        // content scrolls while the title and action buttons stay on screen.
        root.addView(scrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val options = builder.options
        if (options.isNotEmpty()) {
            val isLarge = DisplayHelper.isMediumOrLarger(context)
            // Buttons share a row only on medium or larger displays with one to three options;
            // four options, or any number on a smaller display, stack in a column.
            val useHorizontal = isLarge && options.size in 1..3

            val buttonContainer = LinearLayout(context).apply {
                orientation = if (useHorizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                if (useHorizontal) gravity = Gravity.END
                setPadding(0, dpToPixels(context, 10), 0, 0)
            }

            options.entries.forEachIndexed { index, entry ->
                val id = entry.key
                val option = entry.value

                val btnView = createButtonView(context, option.first).apply {
                    // Id -1 marks the filled button, with black text on an accent background; any
                    // other id gets accent text on the default button background.
                    setTextColor(if (id == -1) Color.BLACK else resolveColorWithFallback(context, R.attr.themeAccent, Color.rgb(0, 229, 255)))
                    if (id == -1) {
                        background = createRoundedBackground(context, resolveColorWithFallback(context, R.attr.themeAccent, Color.rgb(0, 229, 255)))
                    }

                    setOnClickListener {
                        // The option's action runs before dismiss, so it can still read the
                        // dialog's views.
                        option.second.invoke()
                        dismiss()
                    }
                }
                buttonViews[id] = btnView

                val lp: LinearLayout.LayoutParams
                if (useHorizontal) {
                    // A single row button keeps its own width, at least 140dp, and sits at the
                    // end; two or three split the row equally with 8dp between them.
                    if (options.size == 1) {
                        btnView.minimumWidth = dpToPixels(context, 140)
                        lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    } else {
                        lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        if (index > 0) lp.marginStart = dpToPixels(context, 8)
                    }
                } else {
                    // In a column, each button spans the full width with 4dp above it.
                    lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.topMargin = dpToPixels(context, 4)
                }
                buttonContainer.addView(btnView, lp)
            }
            root.addView(buttonContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        setContentView(root)
        // Back press and taps outside close the dialog without running any option or list handler.
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        // The keyboard starts hidden, and the window resizes when it opens.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /**
     * Returns the action button registered under that id; getValue throws NoSuchElementException
     * for an id that no option used, including when there were no options.
     */
    fun getButton(which: Int): TextView {
        return buttonViews.getValue(which)
    }

    override fun show() {
        super.show()
        // Applied on every show: a transparent window background lets the rounded card shape show,
        // with a 65% dim behind it and a centered position with zero offset.
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            it.setDimAmount(0.65f)
            it.setGravity(Gravity.CENTER)
            it.attributes = it.attributes.apply {
                x = 0
                y = 0
            }
            val screenWidth = DisplayHelper.getScreenWidth(it.context)
            val sideMargin = dpToPixels(it.context, 32)
            val maxWidth = dpToPixels(it.context, 520)
            // Screen width minus 32dp, capped at 520dp and never below 1px; for example, a screen
            // 360dp wide gives 328dp and one 1280dp wide gives 520dp.
            var targetWidth = screenWidth - sideMargin
            if (targetWidth > maxWidth) targetWidth = maxWidth
            if (targetWidth < 1) targetWidth = 1
            it.setLayout(targetWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // Gives the card the initial focus instead of the first child view.
        root.requestFocus()
    }

    companion object {
        /** The shared dialog helpers, as the dialog's callers reach them. */
        @JvmField
        val helper: DialogHelper = DialogHelper

        /** Gives a text field of a dialog the dialog input style. */
        @JvmStatic
        fun initDialogUI(input: android.widget.EditText) = DialogHelper.applyTvStyle(input)
    }
}
