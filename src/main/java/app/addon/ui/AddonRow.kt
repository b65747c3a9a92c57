/*
 * Holds one add-on entry for display: address, name, optional host, reachability, enabled state
 * and allowed moves.
 */
package app.addon.ui

data class AddonRow(
    val url: String,
    val name: String,
    val host: String?,
    val reachable: Boolean,
    val enabled: Boolean,
    val canMoveUp: Boolean,
    val canMoveDown: Boolean,
) {
    override fun toString(): String =
        "Row(url=$url, name=$name, host=$host, reachable=$reachable, enabled=$enabled, canMoveUp=$canMoveUp, canMoveDown=$canMoveDown)"
}
