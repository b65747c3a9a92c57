/*
 * Callable that hands its stored playlist, wrapped in a PlaylistGroup, to
 * SettingsViewFactory.selectPlaylistRow with its index, its two deques and its two Ref holders. It
 * keeps these values so a row can run the call later.
 */
package app.settings

import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.db.PlaylistEntity

class SelectPlaylistRowLambda(
    private val entity: PlaylistEntity,
    private val index: Int,
    private val onUp: ArrayDeque<Int>,
    private val onDown: ArrayDeque<GroupPickerScreen>,
    private val movedRef: Ref.IntRef,
    private val changedRef: Ref.ObjectRef<*>,
) : () -> Unit {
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
