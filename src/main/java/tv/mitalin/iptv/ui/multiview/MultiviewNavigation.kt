package tv.mitalin.iptv.ui.multiview

import kotlin.math.abs

/**
 * Directional nearest-neighbour selection between tiles.
 *
 * Only tiles whose centre lies beyond the focused tile's centre in the requested direction are
 * candidates. Among them, distance across the direction of travel counts three times as much as
 * distance along it.
 */
internal object MultiviewNavigation {
    fun neighbour(
        focused: Int,
        direction: TileDirection,
        bounds: Map<Int, TileBounds>,
    ): Int {
        // If the focused slot has no bounds, the first known slot is returned; if the map is
        // empty, focused is returned.
        val source = bounds[focused] ?: return bounds.keys.firstOrNull() ?: focused
        return bounds
            .asSequence()
            .filter { (slot, target) ->
                slot != focused &&
                    when (direction) {
                        // The 0.001 margin keeps tiles in the same column or row from counting
                        // because of float noise.
                        TileDirection.LEFT -> target.centreX < source.centreX - 0.001f
                        TileDirection.RIGHT -> target.centreX > source.centreX + 0.001f
                        TileDirection.UP -> target.centreY < source.centreY - 0.001f
                        TileDirection.DOWN -> target.centreY > source.centreY + 0.001f
                    }
            }
            .minByOrNull { (_, target) ->
                val forward = when (direction) {
                    // Moving right, a tile 0.5 along and 0 across scores 0.5, and one 0.1 along
                    // and 0.2 across scores 0.7, so the tile in the same row wins.
                    TileDirection.LEFT, TileDirection.RIGHT ->
                        abs(target.centreX - source.centreX) +
                            abs(target.centreY - source.centreY) * 3f

                    TileDirection.UP, TileDirection.DOWN ->
                        abs(target.centreY - source.centreY) +
                            abs(target.centreX - source.centreX) * 3f
                }
                forward
            }
            ?.key ?: focused
    }
}
