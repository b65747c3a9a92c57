/*
 * Click actions that do nothing, for buttons that need a listener but no behaviour.
 */
package app.organiser

internal class NoOpAction private constructor(private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) { 0 -> Unit else -> Unit }
    }

    companion object {
        val INSTANCE_NOOP: NoOpAction = NoOpAction(1)
        val INSTANCE_HIDE: NoOpAction = NoOpAction(0)
    }
}
