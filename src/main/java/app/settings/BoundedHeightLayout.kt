/*
 * Limits a LinearLayout's height when fillHeight is set, and otherwise measures it normally.
 * onMeasure reads the root window insets and the display height to compute a cap, then clamps the
 * incoming height spec to that cap. After that it raises the result to a minimum obtained by
 * invoking maxHeightProvider. The two caseIndex branches differ only in the type the provider is
 * cast to and the number passed to it.
 */
package app.settings

import android.content.Context
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.home.channels.TvHomeCallbacks
import app.ui.PxConverter
import kotlin.jvm.internal.Lambda

/** Caps its height at 90% of the screen minus system bar and IME insets, but never below a minimum. */
class BoundedHeightLayout(
    context: Context,
    private val fillHeight: Boolean,
    private val maxHeightProvider: Lambda<*>,
    private val caseIndex: Int,
) : LinearLayout(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // caseIndex 0 casts the provider to PxConverter and passes 120; any other value casts it
        // to TvHomeCallbacks and passes 100. A provider of the other type throws
        // ClassCastException.
        when (caseIndex) {
            0 -> if (fillHeight) {
                val insets = ViewCompat.getRootWindowInsets(this)
                    ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
                // Insets are null before the view is attached to a window, and in that case both
                // bars count as 0.
                val chromeHeight = (insets?.top ?: 0) + (insets?.bottom ?: 0)
                // Worked example: with heightPixels 1080, 1080 * 0.9 = 972, and top 40 plus bottom
                // 40 of chrome leaves maxHeight 892.
                val maxHeight = (resources.displayMetrics.heightPixels * 0.9f).toInt() - chromeHeight
                val mode = MeasureSpec.getMode(heightMeasureSpec)
                // An UNSPECIFIED spec carries no meaningful size, so the cap itself becomes the
                // starting height.
                var heightSpec = if (mode == MeasureSpec.UNSPECIFIED) maxHeight else MeasureSpec.getSize(heightMeasureSpec)
                if (maxHeight <= heightSpec) heightSpec = maxHeight
                val minHeight = ((maxHeightProvider as PxConverter)(120) as Number).toInt()
                // The floor is applied after the cap, so the floor wins. For example, a cap of 60
                // with minHeight 120 measures at most 120. AT_MOST still lets the children come
                // out shorter.
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(if (heightSpec < minHeight) minHeight else heightSpec, MeasureSpec.AT_MOST),
                )
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }

            else -> if (fillHeight) {
                val insets = ViewCompat.getRootWindowInsets(this)
                    ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
                val chromeHeight = (insets?.top ?: 0) + (insets?.bottom ?: 0)
                val maxHeight = (resources.displayMetrics.heightPixels * 0.9f).toInt() - chromeHeight
                val mode = MeasureSpec.getMode(heightMeasureSpec)
                var heightSpec = if (mode == MeasureSpec.UNSPECIFIED) maxHeight else MeasureSpec.getSize(heightMeasureSpec)
                if (maxHeight <= heightSpec) heightSpec = maxHeight
                // Same steps as case 0, except the minimum comes from a TvHomeCallbacks provider
                // called with 100.
                val minHeight = ((maxHeightProvider as TvHomeCallbacks)(100) as Number).toInt()
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(if (heightSpec < minHeight) minHeight else heightSpec, MeasureSpec.AT_MOST),
                )
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }
}
