/*
 * Bundles the guide's event handlers into one immutable value, so callers pass only the handlers
 * they need. Any handler left out falls back to a harmless default: onVerticalMove and onLeftDown
 * return false, the other function-typed handlers return null or Unit, and the typed action
 * handlers are null, so they may be absent at the call site.
 */
package app.epg2

data class EpgCallbacks(
    val onSegmentFocused: (Any?, Any?, Any?) -> Any? = { _, _, _ -> null },
    val onSegmentClicked: (Any?, Any?, Any?) -> Any? = { _, _, _ -> null },
    val onSegmentLongClicked: () -> Any? = { null },
    val onExitLeft: () -> Unit = {},
    val onHorizontalShift: (Any?) -> Any? = { null },
    val onVerticalMove: (Any?) -> Any? = { false },
    val onLeftDown: (Any?, Any?, Any?) -> Any? = { _, _, _ -> false },
    val onLeftUp: () -> Any? = { null },
    val onLeftAction: RowHolderLambda? = null,
    val onLeftUpAction: HolderActionLambda? = null,
    val onLeftHoldTimer: CatchupStateAction? = null,
    val onLeftReset: CatchupStateAction? = null,
    val onEnterPastCatchup: ChannelRowClickLambda? = null,
    val onRequestEarlierPast: ChannelRowClickLambda? = null,
    val onRequestLaterWindow: ChannelRowClickLambda? = null
) {
    // Replaces the generated data-class text with the label "Callbacks" and lists every handler in
    // declaration order, each interpolated through its own toString.
    override fun toString(): String =
        "Callbacks(onSegmentFocused=$onSegmentFocused, onSegmentClicked=$onSegmentClicked" +
            ", onSegmentLongClicked=$onSegmentLongClicked, onExitLeft=$onExitLeft" +
            ", onHorizontalShift=$onHorizontalShift, onVerticalMove=$onVerticalMove" +
            ", onLeftDown=$onLeftDown, onLeftUp=$onLeftUp, onLeftAction=$onLeftAction" +
            ", onLeftUpAction=$onLeftUpAction, onLeftHoldTimer=$onLeftHoldTimer" +
            ", onLeftReset=$onLeftReset, onEnterPastCatchup=$onEnterPastCatchup" +
            ", onRequestEarlierPast=$onRequestEarlierPast, onRequestLaterWindow=$onRequestLaterWindow)"
}
