package tv.mitalin.iptv.util

/** One display mode of the screen, as DisplayHelper compares them for a frame-rate switch. */
data class DisplayModeInfo(
    val modeId: Int,
    val width: Int,
    val height: Int,
    val refreshRate: Float,
)
