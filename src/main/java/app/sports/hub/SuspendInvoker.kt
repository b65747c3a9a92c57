/*
 * Runs the given suspending block once, in the caller's coroutine.
 */
package app.sports.hub

private suspend fun SuspendInvoker(block: suspend () -> Unit) {
    block()
}
