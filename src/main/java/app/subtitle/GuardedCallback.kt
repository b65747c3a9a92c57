/*
 * Runs the callback only while the owner is not stopped (unless ignoreRequestStop is set), is not
 * closed, and still has this request generation. Any throwable goes to onFailure, and queuedCount
 * is decremented whether the callback ran, was skipped or threw.
 */
package app.subtitle

class GuardedCallback(
    private val owner: AssSession,
    private val ignoreRequestStop: Boolean,
    private val generation: Long,
    private val callback: () -> Unit,
) : Runnable {

    override fun run() {
        try {
            if ((!owner.stopped || ignoreRequestStop) &&
                !owner.closed.get() &&
                generation == owner.requestGeneration.get()
            ) {
                callback.invoke()
            }
        } catch (e: Throwable) {
            owner.onFailure()
        } finally {
            owner.queuedCount.decrementAndGet()
        }
    }
}
