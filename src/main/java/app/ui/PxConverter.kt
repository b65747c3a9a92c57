package app.ui

import android.content.Context
import android.util.TypedValue

/**
 * Converts a dp value to whole pixels with the context's display density; [kind] is the
 * caller's tag and never changes the result.
 */
class PxConverter(
    private val context: Context,
    private val kind: Int,
) : (Int) -> Int {
    override fun invoke(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
}
