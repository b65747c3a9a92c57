package app.epg2

/**
 * The callbacks the guide grid invokes. The nullable actions are optional, and each may be null.
 */
data class EpgCallbacks(
    val onSegmentFocused: (Any?, Any?, Any?) -> Unit,
    val onSegmentClicked: (Any?, Any?, Any?) -> Unit,
    val onSegmentLongClicked: () -> Unit,
    val onExitLeft: () -> Unit,
    val onHorizontalShift: (Any?) -> Unit,
    val onVerticalMove: (Any?) -> Unit,
    val onLeftDown: (Any?, Any?, Any?) -> Unit,
    val onLeftUp: () -> Unit,
    val onLeftAction: RowHolderLambda?,
    val onLeftUpAction: HolderActionLambda?,
    val onLeftHoldTimer: CatchupStateAction?,
    val onLeftReset: CatchupStateAction?,
    val onEnterPastCatchup: ChannelRowClickLambda?,
    val onRequestEarlierPast: ChannelRowClickLambda?,
    val onRequestLaterWindow: ChannelRowClickLambda?
) {
    /**
     * Lists every callback under the name "Callbacks" rather than the class name.
     */
    override fun toString(): String =
        "Callbacks(onSegmentFocused=$onSegmentFocused, onSegmentClicked=$onSegmentClicked" +
            ", onSegmentLongClicked=$onSegmentLongClicked, onExitLeft=$onExitLeft" +
            ", onHorizontalShift=$onHorizontalShift, onVerticalMove=$onVerticalMove" +
            ", onLeftDown=$onLeftDown, onLeftUp=$onLeftUp, onLeftAction=$onLeftAction" +
            ", onLeftUpAction=$onLeftUpAction, onLeftHoldTimer=$onLeftHoldTimer" +
            ", onLeftReset=$onLeftReset, onEnterPastCatchup=$onEnterPastCatchup" +
            ", onRequestEarlierPast=$onRequestEarlierPast, onRequestLaterWindow=$onRequestLaterWindow)"
}
