/*
 * Snapshots a rail row's text, gravity, padding and width, with only the text mutable.
 */
package app.recordings.listeners

data class RailOriginalState(
    var text: CharSequence,
    val gravity: Int,
    val compoundDrawablePadding: Int,
    val paddingStart: Int,
    val paddingEnd: Int,
    val paddingTop: Int,
    val paddingBottom: Int,
    val width: Int,
    val layoutGravity: Int,
)
