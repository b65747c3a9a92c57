/*
 * Runnable that calls focusPosition on the category adapter with the stored position and 0,
 * whatever the kind value.
 */
package app.home.channels

class DelayedDispatchRunnable(
    private val host: CategoryAdapter,
    private val position: Int,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> host.focusPosition(position, 0)
            else -> host.focusPosition(position, 0)
        }
    }
}
