/*
 * Defines the fixed multiview arrangements and turns each into fractional TileBounds, one per tile
 * up to capacity. bounds builds three shapes: overlay layouts with a full-screen tile and a corner
 * strip, the hand-placed FEATURED_SIX, and a row-major grid from columns and rows.
 */
package tv.mitalin.iptv.ui.multiview

enum class MultiviewLayout(
    val capacity: Int,
    val columns: Int,
    val rows: Int,
    val overlay: Boolean = false,
) {
    AUTOMATIC(9, 3, 3),
    SINGLE(1, 1, 1),
    SIDE_BY_SIDE(2, 2, 1),
    STACKED(2, 1, 2),
    THREE(3, 3, 1),
    GRID_FOUR(4, 2, 2),
    GRID_SIX(6, 3, 2),
    GRID_NINE(9, 3, 3),
    FEATURED_SIX(6, 3, 3),
    OVERLAY_TWO(2, 1, 1, true),
    OVERLAY_THREE(3, 1, 1, true),
    OVERLAY_FOUR(4, 1, 1, true);

    fun bounds(
        corner: OverlayCorner = OverlayCorner.BOTTOM_RIGHT,
        size: OverlaySize = OverlaySize.MEDIUM,
    ): List<TileBounds> {
        if (overlay) {
            // Full-screen main tile with a vertical strip of small tiles in the chosen corner.
            val count = capacity - 1
            // Shrinks tiles so the strip and its 0.015 gaps fit in 0.95 of the height; for
            // OVERLAY_FOUR that cap is 0.92 / 3.
            val dimension = minOf(size.fraction, (0.95f - (capacity - 2) * 0.015f) / count)
            val x = if (corner == OverlayCorner.TOP_LEFT || corner == OverlayCorner.BOTTOM_LEFT) 0.025f else 0.975f - dimension
            // Bottom corners put the strip's lower edge at 0.975; given the cap above, y stays at
            // least 0.025.
            val y = if (corner == OverlayCorner.TOP_LEFT || corner == OverlayCorner.TOP_RIGHT) 0.025f else 0.975f - (dimension * count + (capacity - 2) * 0.015f)
            return listOf(TileBounds(0f, 0f, 1f, 1f)) + List(count) { index ->
                val top = y + index * (dimension + 0.015f)
                TileBounds(x, top, x + dimension, top + dimension)
            }
        }
        // A 2/3 square at top left, two tiles down the right and three across the bottom.
        if (this == FEATURED_SIX) return listOf(
            TileBounds(0f, 0f, 2 / 3f, 2 / 3f),
            TileBounds(2 / 3f, 0f, 1f, 1 / 3f),
            TileBounds(2 / 3f, 1 / 3f, 1f, 2 / 3f),
            TileBounds(0f, 2 / 3f, 1 / 3f, 1f),
            TileBounds(1 / 3f, 2 / 3f, 2 / 3f, 1f),
            TileBounds(2 / 3f, 2 / 3f, 1f, 1f),
        )
        return List(capacity) { index ->
            val column = index % columns
            val row = index / columns
            // Row-major: in GRID_SIX, index 4 is column 1, row 1, spanning x 1/3 to 2/3 and y 0.5
            // to 1.
            TileBounds(column / columns.toFloat(), row / rows.toFloat(), (column + 1) / columns.toFloat(), (row + 1) / rows.toFloat())
        }
    }
}
