/*
 * Caps a ScrollView's height at a share of the screen height from DisplayHelper and measures with
 * that cap as an AT_MOST spec. dimenFunction must be a DpToPxConverter, which supplies the margin
 * and the minimum, and kind picks one of two sizing rules.
 */
package app.remote

import android.view.View
import android.widget.ScrollView
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.util.DisplayHelper

internal class LimitedScrollView(private val activity: androidx.appcompat.app.AppCompatActivity, private val dimenFunction: Any, private val kind: Int) : ScrollView(activity) {
    override // android.view.View
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (this.kind) {
            0 -> {
                val maxHeight = (DisplayHelper.getScreenHeight(this.activity) * 0.88f).toInt()
                val converter = this.dimenFunction as DpToPxConverter
                // This is 88% of the screen minus the converter's result for 84, so a 2000 px
                // screen and a result of 168 give 1760 - 168 = 1592.
                var height = maxHeight - (converter.invoke(84) as Number).toInt()
                val mode = View.MeasureSpec.getMode(heightMeasureSpec)
                val size = View.MeasureSpec.getSize(heightMeasureSpec)
                // Mode 0 is UNSPECIFIED, so only a bounded parent can shrink the height.
                if (mode != 0 && height > size) {
                    height = size
                }
                // The floor from the result for 140 is applied after the parent cap, so it can
                // exceed a smaller parent.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.max(height, (converter.invoke(140) as Number).toInt()), View.MeasureSpec.AT_MOST))
            }
            else -> {
                var height2 = (DisplayHelper.getScreenHeight(this.activity) * 0.85f).toInt()
                val intValue = ((this.dimenFunction as DpToPxConverter).invoke(200) as Number).toInt()
                // Here the floor comes first, so the parent cap applied next has the final say.
                if (height2 < intValue) {
                    height2 = intValue
                }
                val mode2 = View.MeasureSpec.getMode(heightMeasureSpec)
                val size2 = View.MeasureSpec.getSize(heightMeasureSpec)
                if (mode2 != 0 && height2 > size2) {
                    height2 = size2
                }
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height2, View.MeasureSpec.AT_MOST))
            }
        }
    }
}
