package app.settings

import kotlin.jvm.internal.Ref

// Kinds 0 and 3 pop back; the other kinds navigate into a page.
internal class DeferredAction(
    private val owner: ArrayDeque<BrowserPage>,
    private val source: ArrayDeque<Int>,
    private val flag: Ref.IntRef,
    private val holder: Ref.ObjectRef<*>,
    private val kind: Int,
) : Function0<Unit> {

    /**
     * Same as the primary constructor with flag and source swapped in the parameter list, so
     * callers can pass them in either order and get an identical action.
     */
    constructor(
        owner: ArrayDeque<BrowserPage>,
        flag: Ref.IntRef,
        source: ArrayDeque<Int>,
        holder: Ref.ObjectRef<*>,
        kind: Int,
    ) : this(owner, source, flag, holder, kind)

    override fun invoke() {
        when (kind) {
            0  -> ChannelListPage.popAndRestoreScroll(owner, flag, source, holder)
            // Kinds 2 and 4 do the same thing. Kind 1 and any unlisted kind pass 0, while kinds 2
            // and 4 pass 1.
            1  -> ChannelListPage.navigateInto(owner, source, flag, holder, ThemeColors, 0)
            2  -> ChannelListPage.navigateInto(owner, source, flag, holder, DialogShowListener, 1)
            3  -> ChannelListPage.popAndRestoreScroll(owner, flag, source, holder)
            4  -> ChannelListPage.navigateInto(owner, source, flag, holder, DialogShowListener, 1)
            else -> ChannelListPage.navigateInto(owner, source, flag, holder, ChannelActionSet, 0)
        }
    }
}
