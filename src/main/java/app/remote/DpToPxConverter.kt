/*
 * Converts a size in density-independent pixels to whole screen pixels using the activity's
 * display metrics, and can be passed wherever an (Int) -> Int function is expected. The index
 * given at construction picks a branch of the when in invoke, but every branch, including else,
 * performs the same conversion, so any index gives the same result.
 */
package app.remote

import android.util.TypedValue

class DpToPxConverter(
    private val activity: androidx.appcompat.app.AppCompatActivity,
    private val index: Int,
) : (Int) -> Int {
    /**
     * The result is truncated toward zero by toInt, not rounded: at density 2.625, 10 dp gives
     * 26.25 and returns 26, and 1 dp gives 2.625 and returns 2. The display metrics are looked up
     * from the activity on each call rather than cached.
     */
    override fun invoke(value: Int): Int = when (index) {
        0 -> {
            val dp = value
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                activity.resources.displayMetrics,
            ).toInt()
        }
        1 -> {
            val dp = value
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                activity.resources.displayMetrics,
            ).toInt()
        }
        2 -> {
            val dp = value
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                activity.resources.displayMetrics,
            ).toInt()
        }
        3 -> {
            val dp = value
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                activity.resources.displayMetrics,
            ).toInt()
        }
        4 -> {
            val dp = value
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                activity.resources.displayMetrics,
            ).toInt()
        }
        5 -> {
            val dp = value
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                activity.resources.displayMetrics,
            ).toInt()
        }
        6 -> {
            val dp = value
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                activity.resources.displayMetrics,
            ).toInt()
        }
        7 -> {
            val dp = value
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                activity.resources.displayMetrics,
            ).toInt()
        }
        else -> {
            val dp = value
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                activity.resources.displayMetrics,
            ).toInt()
        }
    }
}
