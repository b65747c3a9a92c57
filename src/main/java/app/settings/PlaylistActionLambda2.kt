package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity

class PlaylistActionLambda2(
    private val entity: PlaylistEntity,
    private val index: Int,
    private val onUp: O0.i_2,
    private val onDown: O0.i_2,
    private val movedRef: kotlin.jvm.internal.q_2,
    private val changedRef: kotlin.jvm.internal.s_2,
) : () -> Unit {
    /**
     * Wraps the entity in a PlaylistGroup and forwards the index, the up/down callbacks and refs
     * to selectPlaylistRow.
     */
    override fun invoke() {
        SettingsViewFactory.selectPlaylistRow(
            onUp,
            onDown,
            movedRef,
            changedRef,
            PlaylistGroup(entity),
            index,
        )
    }
}
