/*
 * Multiplies a dp value by a fixed factor and truncates toward zero, so factor 1.5 turns 7 into
 * 10.
 */
package app.ui

class ScaleFunction(
    private val factor: Float,
    private val mode: Int,
) : (Int) -> Int {

    override fun invoke(dp: Int): Int {
        return when (mode) {
            0 -> (dp * factor).toInt()
            else -> (dp * factor).toInt()
        }
    }
}
