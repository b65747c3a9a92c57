package app.settings

/** Scales a dp value by [scale] to pixels. */
class DpScaleFunction(
    val scale: Float
) : (Int) -> Int {
    /**
     * Truncates toward zero, e.g. 3 at scale 1.5 gives 4.
     */
    override fun invoke(value: Int): Int = (value * scale).toInt()
}
