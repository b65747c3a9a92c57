/*
 * Converts a numeric argument to pixels with TypedValue.applyDimension in dip units, using the
 * activity's current display metrics, and boxes the truncated result as an Integer. The kind field
 * selects a branch, but every branch runs the same conversion, so all instances behave alike.
 */
package app.remote

import android.app.Activity
import android.util.TypedValue
import kotlin.jvm.internal.Lambda

/**
 * Arity 1 is passed to Lambda so the object can be used as a one-argument function. An argument
 * that is not a Number fails the cast with a ClassCastException.
 */
internal class DpToPxConverter2(private val activity: Activity, private val kind: Int) : Lambda<Any?>(1), (Any?) -> Any? {
    override // kotlin.jvm.functions.Function1
    fun invoke(obj: Any?): Any? {
        when (this.kind) {
            // Input and result are both truncated, so 84.7
            // at density 2.0 gives 168 px, and 85 at density 1.5 gives 127.
            0 -> return Integer.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (obj as Number).toInt().toFloat(), this.activity.getResources().getDisplayMetrics()).toInt())
            1 -> return Integer.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (obj as Number).toInt().toFloat(), this.activity.getResources().getDisplayMetrics()).toInt())
            2 -> return Integer.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (obj as Number).toInt().toFloat(), this.activity.getResources().getDisplayMetrics()).toInt())
            3 -> return Integer.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (obj as Number).toInt().toFloat(), this.activity.getResources().getDisplayMetrics()).toInt())
            else -> return Integer.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (obj as Number).toInt().toFloat(), this.activity.getResources().getDisplayMetrics()).toInt())
        }
    }
}
