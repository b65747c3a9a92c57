package tv.mitalin.iptv.ui.multiview

/** A tile's edges, with its centre point. */
data class TileBounds(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * The centre is the midpoint; for example, left 0 and right 100 give 50.
     */
    val centreX: Float get() = (left + right) / 2f
    val centreY: Float get() = (top + bottom) / 2f
}
