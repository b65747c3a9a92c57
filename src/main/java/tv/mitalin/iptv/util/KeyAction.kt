package tv.mitalin.iptv.util

/**
 * What a LEFT key press on a guide row does. The row view dispatches on the ordinal, so the order
 * of the constants is fixed: CONSUME comes last and matches no branch.
 */
enum class KeyAction {
    EXIT_LEFT,
    STEP_LEFT,
    HOLD_WAIT,
    REQUEST_EARLIER_PAST,
    ENTER_PAST_CATCHUP,
    CONSUME,
}
