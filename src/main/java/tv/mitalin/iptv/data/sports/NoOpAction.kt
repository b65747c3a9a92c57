package tv.mitalin.iptv.data.sports

/**
 * Action that does nothing.
 */
internal object NoOpAction : () -> Unit {
    /**
     * Pass this where a () -> Unit callback is required but nothing should happen.
     */
    override fun invoke() = doNothing()
    private fun doNothing() = Unit
}
