package app.vod

/**
 * A rail label's expanded look, captured once at setup: its text and the layout values that the
 * collapsed rail overrides, so expanding can put them back.
 */
data class RailStyle(
    val label: CharSequence,
    val gravity: Int,
    val drawablePadding: Int,
    val paddingStart: Int,
    val paddingEnd: Int,
    val paddingTop: Int,
    val paddingBottom: Int,
    val width: Int,
    val layoutGravity: Int,
)
