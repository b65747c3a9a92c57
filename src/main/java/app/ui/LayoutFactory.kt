package app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Small view, drawable and string-building helpers shared by the screens that build their views in
 * code.
 */
object LayoutFactory {

    /** One step of a data-class hash: (hash + value's hash, or 0 for null) times [multiplier]. */
    @JvmStatic
    fun mixHash(hash: Int, multiplier: Int, value: Any?): Int = (hash + (value?.hashCode() ?: 0)) * multiplier

    @JvmStatic
    fun hashStep(hash: Int, multiplier: Int, value: Any?): Int = mixHash(hash, multiplier, value)

    /** Ends a toString: appends the last value and the suffix, e.g. "...=3" + ")". */
    @JvmStatic
    fun finishToString(builder: StringBuilder, value: Any?, suffix: String): String =
        builder.append(value).append(suffix).toString()

    @JvmStatic
    fun finishWith(builder: StringBuilder, value: Any?, suffix: String): String = finishToString(builder, value, suffix)

    @JvmStatic
    fun appendIntAndBuild(builder: StringBuilder, value: Int, suffix: String): String = finishToString(builder, value, suffix)

    @JvmStatic
    fun appendWithSuffix(builder: StringBuilder, value: Any?, suffix: String): String = finishToString(builder, value, suffix)

    @JvmStatic
    fun newBuilder(start: String): StringBuilder = StringBuilder(start)

    /** A value of the given TypedValue unit in pixels, e.g. 8 dip at density 2 gives 16. */
    @JvmStatic
    fun applyDimension(context: Context, unit: Int, value: Int): Float =
        TypedValue.applyDimension(unit, value.toFloat(), context.resources.displayMetrics)

    @JvmStatic
    fun toPixels(context: Context, unit: Int, value: Int): Float = applyDimension(context, unit, value)

    @JvmStatic
    fun dpToPx(context: Context, unit: Int, value: Int): Float = applyDimension(context, unit, value)

    @JvmStatic
    fun readText(editText: EditText): String = editText.text.toString()

    @JvmStatic
    fun text(editText: EditText): String = readText(editText)

    /** A LinearLayout with the given orientation (0 horizontal, 1 vertical) and gravity. */
    @JvmStatic
    fun createLinearLayout(context: Context, orientation: Int, gravity: Int): LinearLayout =
        LinearLayout(context).apply {
            this.orientation = orientation
            this.gravity = gravity
        }

    @JvmStatic
    fun createRow(context: Context, orientation: Int, gravity: Int): LinearLayout = createLinearLayout(context, orientation, gravity)

    @JvmStatic
    fun linearLayout(context: Context, orientation: Int, gravity: Int): LinearLayout = createLinearLayout(context, orientation, gravity)

    /** A GradientDrawable of the given shape (0 rectangle, 1 oval); the caller sets colour and radius. */
    @JvmStatic
    fun newGradientDrawable(shape: Int): GradientDrawable = GradientDrawable().apply { this.shape = shape }

    @JvmStatic
    fun shapeDrawable(shape: Int): GradientDrawable = newGradientDrawable(shape)

    @JvmStatic
    fun createDot(shape: Int): GradientDrawable = newGradientDrawable(shape)

    @JvmStatic
    fun createDrawable(shape: Int): GradientDrawable = newGradientDrawable(shape)

    @JvmStatic
    fun roundedBackground(shape: Int): GradientDrawable = newGradientDrawable(shape)

    @JvmStatic
    fun createRoundDrawable(shape: Int): GradientDrawable = newGradientDrawable(shape)

    @JvmStatic
    fun createRoundedBackground(shape: Int): GradientDrawable = newGradientDrawable(shape)

    /** Pads [view] and returns a new rectangle drawable for its background. */
    @JvmStatic
    fun paddedBackground(view: View, left: Int, top: Int, right: Int, bottom: Int): GradientDrawable {
        view.setPadding(left, top, right, bottom)
        return GradientDrawable()
    }

    @JvmStatic
    fun createButtonDrawable(view: View, left: Int, top: Int, right: Int, bottom: Int): GradientDrawable =
        paddedBackground(view, left, top, right, bottom)

    @JvmStatic
    fun createBadgeDrawable(view: View, left: Int, top: Int, right: Int, bottom: Int): GradientDrawable =
        paddedBackground(view, left, top, right, bottom)

    /** Gives [drawable] a stroke of [width] px in [color] and sets [background] on [view]. */
    @JvmStatic
    fun applyStrokedBackground(color: String, drawable: GradientDrawable, width: Int, view: View, background: Drawable) {
        drawable.setStroke(width, Color.parseColor(color))
        view.background = background
    }

    @JvmStatic
    fun applyStrokeBackground(color: String, drawable: GradientDrawable, width: Int, view: View, background: Drawable) =
        applyStrokedBackground(color, drawable, width, view, background)

    /** Ellipsizes a one-line text at [where] and returns weighted LinearLayout params for it. */
    @JvmStatic
    fun textLayoutParams(textView: TextView, where: TextUtils.TruncateAt, width: Int, height: Int, weight: Float): LinearLayout.LayoutParams {
        textView.ellipsize = where
        return LinearLayout.LayoutParams(width, height, weight)
    }

    @JvmStatic
    fun ellipsizedParams(textView: TextView, where: TextUtils.TruncateAt, width: Int, height: Int, weight: Float): LinearLayout.LayoutParams =
        textLayoutParams(textView, where, width, height, weight)

    /** Adds [child] to [parent] with weighted LinearLayout params. */
    @JvmStatic
    fun addWeightedChild(width: Int, height: Int, weight: Float, parent: LinearLayout, child: View) {
        parent.addView(child, LinearLayout.LayoutParams(width, height, weight))
    }

    @JvmStatic
    fun arrangeRow(width: Int, height: Int, weight: Float, parent: LinearLayout, child: View) =
        addWeightedChild(width, height, weight, parent, child)
}
