/*
 * Lineup row key; the index in its label keeps same-named players distinct.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsLineupPlayer

data class LineupPlayerKey(
    val player: SportsLineupPlayer,
    val index: Int,
) : LabeledItem("player:" + index + ":" + player.name) {

    override fun toString(): String = "Player(player=" + player + ", index=" + index + ")"
}
