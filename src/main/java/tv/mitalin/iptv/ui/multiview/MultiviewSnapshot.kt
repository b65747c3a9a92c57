/*
 * Holds multiview state as plain values: nine empty slots by default, plus focus, corner, size,
 * enlargement and tile order.
 */
package tv.mitalin.iptv.ui.multiview

data class MultiviewSnapshot(
    val layout: String = "AUTOMATIC",
    val slots: List<MultiviewSourceId?> = MutableList(9) { null },
    val focused: Int = 0,
    val corner: String = "BOTTOM_RIGHT",
    val size: String = "MEDIUM",
    val enlarged: Int? = null,
    val order: List<Int> = emptyList(),
    val version: Int = 2,
)
