package app.home.channels

/**
 * Runs once the paired TV plays the channel sent from the preview (kind 0) or from "play on TV"
 * (kind 1): the preview's cast buttons show the new state.
 */
class RefreshAction(
    private val owner: LiveTvController,
    @Suppress("unused") private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        owner.updateCastIcons()
        return Unit
    }
}
