/*
 * Computes where each multiview slot is drawn, as fractional TileBounds keyed by slot index. cells
 * either uses a fixed MultiviewLayout or builds an automatic arrangement. The automatic path
 * collects the filled slots and may bring an enlarged slot to the first position. It then pairs
 * the slots, in order, with frames from equal or enlarged, whose first frame is the big one.
 */
package tv.mitalin.iptv.ui.multiview

object MultiviewComposition {
    fun cells(state: MultiviewSnapshot): Map<Int, TileBounds> {
        // valueOf throws IllegalArgumentException for a name that is not a constant; corner and
        // size are parsed the same way.
        val layout = MultiviewLayout.valueOf(state.layout)
        if (layout != MultiviewLayout.AUTOMATIC) {
            val bounds = layout.bounds(OverlayCorner.valueOf(state.corner), OverlaySize.valueOf(state.size))
            // Fixed layouts key every tile index up to capacity, whether or not that slot is
            // filled.
            return bounds.mapIndexed { index, tileBounds -> index to tileBounds }.toMap()
        }

        val filled = state.slots.indices.filter { state.slots[it] != null }
        // With no filled slot, slot 0 still gets a single full-screen cell.
        val visible = filled.ifEmpty { listOf(0) }.toMutableList()
        // Enlarging is ignored unless the slot is visible and at least one other tile is shown.
        val enlarged = state.enlarged?.takeIf { it in visible && visible.size > 1 }
        if (enlarged != null) {
            // Keep the user's order for the visible slots, then move the enlarged one to the front.
            val orderedVisible = (state.order.filter { it in visible } + visible).distinct().toMutableList()
            val currentIndex = orderedVisible.indexOf(enlarged)
            val first = orderedVisible[0]
            orderedVisible[0] = enlarged
            // This is a swap, not a rotation: with order [2, 0, 1] and enlarged 1 the list becomes
            // [1, 0, 2].
            orderedVisible[currentIndex] = first
            visible.clear()
            visible += orderedVisible
        }

        val count = visible.size
        // Both helpers require 1 to 9 tiles, so more than nine filled slots fails the require.
        val frames = if (enlarged == null) equal(count) else this.enlarged(count)
        return visible.zip(frames).toMap()
    }

    fun equal(count: Int): List<TileBounds> {
        require(count in 1 until 10)
        val columns = when {
            count == 1 -> 1
            count <= 4 -> 2
            else -> 3
        }
        // Ceiling division: 5 tiles in 3 columns need 2 rows.
        val rows = (count + columns - 1) / columns
        val tile = 1 / columns.toFloat()
        // Centres the block vertically: for 5 tiles, tile is 1/3 and top is 1/6.
        val top = (1 - rows * tile) / 2
        return List(count) { index ->
            val row = index / columns
            // A row that is not full is centred horizontally.
            val rowsInThisLine = minOf(columns, count - row * columns)
            // For 3 tiles the second row holds one tile of width 0.5, so rowOffset is 0.25 and it
            // spans 0.25 to 0.75.
            val rowOffset = (1 - rowsInThisLine * tile) / 2
            val left2 = (index % columns) * tile + rowOffset
            TileBounds(left2, row * tile + top, left2 + tile, (row + 1) * tile + top)
        }
    }

    fun enlarged(count: Int): List<TileBounds> {
        require(count in 1 until 10)
        if (count == 1) return equal(1)
        return when {
            count <= 5 -> {
                val gap = 0.02f
                // Small tiles are 0.23 wide with 0.02 gaps, and rail centres the row; 5 tiles
                // leave 4 small ones spanning 0.98, so rail is 0.01.
                val rail = (1f - 0.23f * (count - 1) - gap * (count - 2)) / 2
                listOf(TileBounds(0.125f, 0f, 0.875f, 0.75f)) +
                    List(count - 1) { index ->
                        val left = index * 0.25f + rail
                        TileBounds(left, 0.77f, left + 0.23f, 1f)
                    }
            }

            count <= 8 -> {
                val gap = 0.01333333f
                // The main tile takes a 0.74 square at top left, three tiles fill the right column
                // and the rest sit along the bottom; with 8 tiles the bottom four span the full
                // width and below is 0.
                val below = (1f - 0.24f * (count - 4) - gap * (count - 5)) / 2
                listOf(TileBounds(0f, 0f, 0.74f, 0.74f)) +
                    List(3) { TileBounds(0.76f, it * 0.25f, 1f, it * 0.25f + 0.24f) } +
                    List(count - 4) { index ->
                        val left = index * 0.25333333f + below
                        TileBounds(left, 0.76f, left + 0.24f, 1f)
                    }
            }

            else -> listOf(TileBounds(0.25f, 0.25f, 0.75f, 0.75f)) +
                listOf(0f, 0.76f).flatMap { y ->
                    List(4) { x ->
                        val left = x * 0.25f
                        TileBounds(0.005f + left, y, left + 0.245f, y + 0.24f)
                    }
                }
        }
    }
}
