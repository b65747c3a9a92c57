package app.server.ui

/**
 * A rail button's own look, recorded before the rail collapses it, so the expanded rail can put
 * text, gravity, padding and width back.
 */
data class ServerRailCellStyle(
    val text: CharSequence,
    val gravity: Int,
    val drawablePadding: Int,
    val paddingStart: Int,
    val paddingEnd: Int,
    val paddingTop: Int,
    val paddingBottom: Int,
    val width: Int,
    val layoutGravity: Int,
)
