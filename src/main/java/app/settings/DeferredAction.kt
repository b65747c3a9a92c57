package app.settings

import kotlin.jvm.internal.Ref

// Kinds 0 and 3 pop back; the other kinds navigate into a page.
internal class DeferredAction(
    private val owner: ArrayDeque<*>,
    private val source: ArrayDeque<*>,
    private val flag: Ref.IntRef,
    private val holder: Ref.ObjectRef<*>,
    private val kind: Int,
) : Function0<Unit> {

    /**
     * Same as the primary constructor with flag and source swapped in the parameter list, so
     * callers can pass them in either order and get an identical action.
     */
    constructor(
        owner: ArrayDeque<*>,
        flag: Ref.IntRef,
        source: ArrayDeque<*>,
        holder: Ref.ObjectRef<*>,
        kind: Int,
    ) : this(owner, source, flag, holder, kind)

    // Going in, owner holds the row positions and source the screens; going back (kinds 0 and 3,
    // built by the second constructor) it is the other way round.
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        val screens = (if (kind == 0 || kind == 3) owner else source) as ArrayDeque<GroupPickerScreen>
        val positions = (if (kind == 0 || kind == 3) source else owner) as ArrayDeque<Int>
        when (kind) {
            0  -> SettingsViewFactory.popAndRestoreScroll(screens, flag, positions, holder)
            // Kinds 2 and 4 do the same thing. Kind 1 and any unlisted kind pass 0, while kinds 2
            // and 4 pass 1.
            1  -> SettingsViewFactory.navigateInto(positions, screens, flag, holder, GroupPickerScreen.ExistingGroup, 0)
            2  -> SettingsViewFactory.navigateInto(positions, screens, flag, holder, GroupPickerScreen.NewGroup, 1)
            3  -> SettingsViewFactory.popAndRestoreScroll(screens, flag, positions, holder)
            4  -> SettingsViewFactory.navigateInto(positions, screens, flag, holder, GroupPickerScreen.NewGroup, 1)
            else -> SettingsViewFactory.navigateInto(positions, screens, flag, holder, GroupPickerScreen.CustomGroups, 0)
        }
    }
}
