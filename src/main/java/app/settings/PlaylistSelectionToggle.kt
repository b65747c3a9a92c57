/*
 * Adds the playlist id to the shared selection set when checked and removes it when unchecked;
 * being a set, it keeps no duplicates.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity

internal class PlaylistSelectionToggle(
    private val selection: MutableSet<Long>,
    private val playlist: PlaylistEntity,
    private val kind: Int,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) selection.add(playlist.id) else selection.remove(playlist.id)
    }
}
