package app.timing

/**
 * Tracks the LEFT press a guide row is handling: the down time of the last press seen and
 * whether a press is active, so auto-repeats of one press are told apart from a new press.
 */
class ScrollTracker {
    @JvmField var lastPosition: Long = 0L
    @JvmField var active: Boolean = false
}
